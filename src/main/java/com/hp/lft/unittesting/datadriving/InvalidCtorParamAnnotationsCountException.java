package com.hp.lft.unittesting.datadriving;

/**
 * Thrown when the test class's public constructor does not name each data parameter with {@link ALM}.
 */
class InvalidCtorParamAnnotationsCountException extends DataSourceException {
    InvalidCtorParamAnnotationsCountException() {
        super("Invalid constructor parameter annotations");
    }
}
