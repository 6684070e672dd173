/*
 * Loads FXML views whose controllers are Spring beans rather than objects FXMLLoader creates
 * itself. One application context is built from AppConfig when this class first initializes. That
 * context is shared by every instance and by the static lookup. Each instance wraps its own
 * FXMLLoader and is used in order: setLocation, then load, then getController.
 */
package com.belsatix.bigyotta.desktop.main;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.util.Callback;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class SpringFXMLLoader {
    private static Logger LOG = LogManager.getLogger(SpringFXMLLoader.class);

    /**
     * Built during class initialization, so the first use of this class starts the whole Spring
     * context; if that fails, the class fails to initialize.
     */
    private static final ApplicationContext APPLICATION_CONTEXT =
            new AnnotationConfigApplicationContext(AppConfig.class);

    private FXMLLoader loader = new FXMLLoader();

    public void setLocation(URL location) {
        loader.setLocation(location);
    }

    public Object load() {
        try {
            loader.setControllerFactory(new Callback<Class<?>, Object>() {
                @Override
                public Object call(Class<?> clazz) {
                    // The controller class named in the FXML must be a bean, or getBean throws.
                    // With a singleton bean, every view that uses the same controller class gets
                    // one shared instance.
                    return APPLICATION_CONTEXT.getBean(clazz);
                }
            });
            // Without a location nothing is loaded and null is returned instead of an exception.
            if (loader.getLocation() == null) {
                return null;
            }
            return loader.load();
        } catch (IOException ioException) {
            LOG.error("Can't load resource", ioException);
            // I/O failures are rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(ioException);
        }
    }

    public <T> T getController() {
        // Returns null until load has run successfully.
        return loader.getController();
    }

    public static <T> T getControllerInstanceByClass(Class<T> controllerClass) {
        return APPLICATION_CONTEXT.getBean(controllerClass);
    }

}
