package ru.talritec;

import org.junit.runners.model.InitializationError;

/** Runs a test on the EX5 build, ru.talritec.ex5test. */
public class Ex5Runner extends BuildRunner {
    public Ex5Runner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected boolean ex5() {
        return true;
    }
}
