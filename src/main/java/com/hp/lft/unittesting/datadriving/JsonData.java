package com.hp.lft.unittesting.datadriving;

/**
 * The data file's JSON document, as Gson reads it.
 */
class JsonData {
    String[] parameters;
    String[][] data;
    String[] outputParameters;
}
