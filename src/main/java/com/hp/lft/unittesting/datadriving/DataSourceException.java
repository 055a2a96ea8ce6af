/*
 * Carries a data-source failure message and, optionally, its cause and the test class and method
 * it concerns. The constructors that take no class or method names leave both null, so the getters
 * return null for those.
 */
package com.hp.lft.unittesting.datadriving;

/**
 * Thrown when the data source cannot be read, mapped to the test class or saved.
 */
public class DataSourceException extends Exception {
    private String className;
    private String methodName;

    public DataSourceException(String message) {
        super(message);
    }

    public DataSourceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Delegates with a null cause.
     */
    public DataSourceException(String className, String methodName, String message) {
        this(className, methodName, message, null);
    }

    public DataSourceException(String className, String methodName, String message, Throwable cause) {
        super(message, cause);
        this.className = className;
        this.methodName = methodName;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }
}
