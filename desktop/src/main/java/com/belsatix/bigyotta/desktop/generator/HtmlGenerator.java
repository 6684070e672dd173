/*
 * Builds a complete HTML page for an embedded 3D Rubik's cube view. The page is a fixed head, a
 * body and a closing html tag. Every script, shader, model and stylesheet reference in the head is
 * a classpath resource URL. The body is read as UTF-8 text from the classpath resource
 * cube/body.html. generateCubeRubePanelHtmlCode is the only public entry; it calls the private
 * body loader, which hands off to the generic readFile. A missing or unreadable body does not fail
 * the call: the error is logged and a fixed message is used as the body.
 */
package com.belsatix.bigyotta.desktop.generator;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HtmlGenerator {

    public static Logger logger = LogManager.getLogger(HtmlGenerator.class);

    /**
     * Recomputes the whole page on every call; nothing is cached, so changed resources on the
     * classpath show up on the next call.
     */
    public static String generateCubeRubePanelHtmlCode()
    {
        String htmlHeader = "<!DOCTYPE html>\n" +
                "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n";

        // Each src and href comes from getResource, which gives a URL into the classpath (a file:
        // or jar: URL), so the browser can load the files without a web server. If a resource
        // cannot be found, getResource returns null and the text null goes into the attribute.
        String head = "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,user-scalable=no\">\n" +
                "<title>Rubik's Cube</title>\n" +
                "<head>\n" +
                "<script type=\"text/javascript\" src=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/lib/virtualrubik.js") + "\"></script>\n" +
                "<script id=\"J3DI\" type=\"text/javascript\" src=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/lib/J3DI.js") + "\"></script>\n" +
                "<script id=\"J3DIMath\" type=\"text/javascript\" src=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/lib/J3DIMath.js") + "\"></script>\n" +
                "<script id=\"splineinterpolator\" type=\"text/javascript\" src=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/lib/splineinterpolator.js") + "\"></script>\n" +
                "<script id=\"node3d\" type=\"text/javascript\" src=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/lib/node3d.js") + "\"></script>\n" +
                "<script id=\"cube\" type=\"text/javascript\" src=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/lib/cube.js") + "\"></script>\n" +
                "<script id=\"cube3d\" type=\"text/javascript\" src=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/lib/cube3d.js") + "\"></script>\n" +
                "<script id=\"cube3dcanvas\" type=\"text/javascript\" src=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/lib/cube3dcanvas.js") + "\"></script>\n" +
                "<script id=\"cube3dwebglcanvas\" type=\"text/javascript\" src=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/lib/cube3dwebglcanvas.js") + "\"></script>\n" +
                "<script id=\"cube3d2dcanvas\" type=\"text/javascript\" src=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/lib/cube3d2dcanvas.js") + "\"></script>\n" +
                "<script id=\"cubeattributes\" type=\"text/javascript\" src=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/lib/cubeattributes.js") + "\"></script>\n" +
                "<script id=\"rubikscube\" type=\"text/javascript\" src=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/lib/rubikscube.js") + "\"></script>\n" +
                "<script id=\"rubikscube3d\" type=\"text/javascript\" src=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/lib/rubikscube3d.js") + "\"></script>\n" +
                "<script id=\"scriptparser\" type=\"text/javascript\" src=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/lib/scriptparser.js") + "\"></script>\n" +
                "<script id=\"vshader\" type=\"text/x-vertex\" src=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/lib/shaders/texture.vshader") + "\"></script>\n" +
                "<script id=\"fshader\" type=\"text/x-fragment\" src=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/lib/shaders/texture.fshader") + "\"></script>\n" +
                "<script id=\"rubik_center\" type=\"text/x-wavefront\" src=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/lib/models/full/rubik_center.obj") + "\"></script>\n" +
                "<script id=\"rubik_side\" type=\"text/x-wavefront\" src=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/lib/models/full/rubik_side.obj") + "\"></script>\n" +
                "<script id=\"rubik_edge\" type=\"text/x-wavefront\" src=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/lib/models/full/rubik_edge.obj") + "\"></script>\n" +
                "<script id=\"rubik_corner\" type=\"text/x-wavefront\" src=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/lib/models/full/rubik_corner.obj") + "\"></script>\n" +
                "<script id=\"rubik_sticker\" type=\"text/x-wavefront\" src=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/lib/models/full/rubik_sticker.obj") + "\"></script>\n" +
                "<script id=\"rubik_center_simple\" type=\"text/x-wavefront\" src=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/lib/models/simpler_nodisassembly/rubik_center.obj") + "\"></script>\n" +
                "<script id=\"rubik_side_simple\" type=\"text/x-wavefront\" src=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/lib/models/simpler_nodisassembly/rubik_side.obj") + "\"></script>\n" +
                "<script id=\"rubik_edge_simple\" type=\"text/x-wavefront\" src=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/lib/models/simpler_nodisassembly/rubik_edge.obj") + "\"></script>\n" +
                "<script id=\"rubik_corner_simple\" type=\"text/x-wavefront\" src=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/lib/models/simpler_nodisassembly/rubik_corner.obj") + "\"></script>\n" +
                "<script id=\"rubik_sticker_simple\" type=\"text/x-wavefront\" src=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/lib/models/simpler_nodisassembly/rubik_sticker.obj") + "\"></script>\n" +
                "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/css/reset.css") + "\">\n" +
                "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/css/elements.css") + "\">\n" +
                "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + HtmlGenerator.class.getClassLoader().getResource("cube/css/text.css") + "\">\n" +
                "<script type=\"text/javascript\">attachVirtualRubik();</script>\n" +
                "</head>\n";

        String body;

        try {
            // Only IOException is caught. The FileNotFoundException thrown by readFile for a
            // missing resource is an IOException, so a missing body file also lands in this catch.
            body = getCubeRubePanelHtmlBodyCode();
        } catch (IOException e) {
            logger.warn("Error opening cube rube html body file." + e.getMessage());
            body = "On my god! Cube is gone, but it promised to return.";
        }

        String htmlFooter = "</html>";

        // Order is doctype and opening html tag, then head, then the body text exactly as read,
        // then the closing tag. Nothing here adds body tags, so the file's text forms the whole
        // body section as is.
        return htmlHeader + head + body + htmlFooter;
    }

    /**
     * Fixed resource path, resolved from the classpath root and decoded as UTF-8.
     */
    private static String getCubeRubePanelHtmlBodyCode() throws IOException {
        return readFile("cube/body.html", Charset.forName("UTF-8"));
    }

    /**
     * Reads a whole classpath resource into a String in the given charset by copying chunks of up
     * to 1024 chars into a StringWriter. Throws FileNotFoundException when no resource matches the
     * path, and passes on any read or decode error.
     */
    private static String readFile(String path, Charset encoding)
            throws IOException
    {
        ClassLoader classLoader = HtmlGenerator.class.getClassLoader();
        // Returns null instead of throwing when no resource matches; the name has no leading slash
        // because ClassLoader lookups are already relative to the classpath root.
        InputStream is = classLoader.getResourceAsStream(path);

        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, encoding));
                int n;
                // read returns the number of chars it filled, which can be fewer than 1024, or -1
                // at end of stream. Writing only n chars keeps stale chars left from an earlier
                // chunk out of the result.
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                // The finally block releases the underlying stream even if reading or decoding
                // throws. The text is returned only after this close has run.
                is.close();
            }
            return writer.toString();
        } else {
            // Checked exception, so the caller in generateCubeRubePanelHtmlCode handles a missing
            // body the same way as a failed read.
            throw new FileNotFoundException("Resource " + path + " not found");
        }
    }

}
