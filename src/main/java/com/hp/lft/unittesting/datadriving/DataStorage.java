/*
 * Writes a map as one JSON object with Gson to fileName inside folderPath, creating any missing
 * folders first, and returns the file's absolute path.
 */
package com.hp.lft.unittesting.datadriving;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Saves output parameter values to a JSON file.
 */
class DataStorage {

    static String save(Map<String, Object> data, String folderPath, String fileName) throws DataSourceException {
        File file = new File(folderPath, fileName);
        file.getParentFile().mkdirs();
        // FileWriter truncates an existing file, so a repeated name replaces the earlier output.
        try (Writer writer = new FileWriter(file)) {
            new Gson().toJson(data, writer);
        } catch (IOException ex) {
            throw new DataSourceException(String.format("Error writing to file '%s'", file.getPath()));
        }

        return file.getAbsolutePath();
    }
}
