package ru.talritec;

import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test on the build named by the system property "build": the EX5 build
 * (ru.talritec.ex5test, resources target/ex5.ap_) for "ex5", otherwise ru.talritec.
 */
public class BuildRunner extends RobolectricTestRunner {
    public BuildRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    protected boolean ex5() {
        return "ex5".equals(System.getProperty("build"));
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties properties = super.getBuildSystemApiProperties();
        if (ex5()) {
            properties = (Properties) properties.clone();
            properties.setProperty("android_resource_apk",
                    properties.getProperty("android_resource_apk").replace("resources.ap_", "ex5.ap_"));
        }
        return properties;
    }
}
