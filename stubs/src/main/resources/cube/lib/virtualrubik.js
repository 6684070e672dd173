/*
 * Stand-in for the VirtualRubik library, not the library itself: attachVirtualRubik() draws a still Rubik's cube
 * (three faces of 3x3 stickers, white up, green front, red right) on a canvas in each element of class "virtualrubik".
 * The library's other files (J3DI, models, shaders, css) have no stand-in.
 */
function attachVirtualRubik() {
    // called from the page's head: draw once the body is there
    if (document.readyState === "loading") {
        document.addEventListener("DOMContentLoaded", attachVirtualRubik);
        return;
    }
    var elements = document.getElementsByClassName("virtualrubik");
    for (var i = 0; i < elements.length; i++) {
        var canvas = document.createElement("canvas");
        canvas.width = 240;
        canvas.height = 240;
        elements[i].appendChild(canvas);
        drawCube(canvas.getContext("2d"), 120, 120, 100);
    }
}

/* An isometric cube of edge s around (cx, cy): each face is a corner o and two edges u, v cut into 3x3 stickers. */
function drawCube(g, cx, cy, s) {
    var w = s * Math.cos(Math.PI / 6);
    var faces = [
        {color: "#ffffff", o: [cx, cy - s], u: [w, s / 2], v: [-w, s / 2]},
        {color: "#009b48", o: [cx - w, cy - s / 2], u: [w, s / 2], v: [0, s]},
        {color: "#b71234", o: [cx, cy], u: [w, -s / 2], v: [0, s]}
    ];
    faces.forEach(function (f) {
        function point(a, b) {
            return [f.o[0] + a / 3 * f.u[0] + b / 3 * f.v[0], f.o[1] + a / 3 * f.u[1] + b / 3 * f.v[1]];
        }
        function fill(color, a0, b0, a1, b1) {
            var corners = [point(a0, b0), point(a1, b0), point(a1, b1), point(a0, b1)];
            g.beginPath();
            g.moveTo(corners[0][0], corners[0][1]);
            for (var k = 1; k < 4; k++) {
                g.lineTo(corners[k][0], corners[k][1]);
            }
            g.closePath();
            g.fillStyle = color;
            g.fill();
        }
        fill("#111111", 0, 0, 3, 3);
        for (var a = 0; a < 3; a++) {
            for (var b = 0; b < 3; b++) {
                fill(f.color, a + 0.08, b + 0.08, a + 0.92, b + 0.92);
            }
        }
    });
}
