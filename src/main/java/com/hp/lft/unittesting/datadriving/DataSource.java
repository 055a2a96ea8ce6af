/*
 * Builds the row set for a data-driven test from a JSON file named by an environment variable and
 * checks that set against the test class through Reflector. getDataTable reads and parses the
 * file. When a second variable names a class and method, it gets the class's parameter names,
 * checks that each has a data column and, optionally, checks output parameters. applyMapping then
 * reorders the columns to the class's parameter order. Validation failures are reported as
 * DataSourceException, and the last two public methods hand output-parameter reading and saving to
 * Reflector and DataStorage.
 */
package com.hp.lft.unittesting.datadriving;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads data from a data source and provides get-methods to extract this data.
 * The data is first read from a file given by the environment and then transformed from JSON to an array of String[].<br>
 * DataSource should be also used to save values of LeanFT output parameters.
 */
public class DataSource {
    /**
     *  Builds and returns data table to be used for parameterization.
     * @return Data table to be used for parameterization.
     * @throws DataSourceException if data source environment is not set correctly or data cannot be read.
     */
    public static Iterable<String[]> getDataTable() throws DataSourceException {
        // The path must be non-empty and resolvable to a canonical path, otherwise no data is
        // available.
        String almDataSrcPath = System.getenv("LEANFT_DATASOURCE_PATH");
        if (!isPathValid(almDataSrcPath)) {
            throw new DataSourceException("Data could not be found. This data source is valid only when running from ALM.");
        }

        String jsonString = readFromFile(almDataSrcPath);

        Gson gson = new Gson();
        // JsonData supplies three arrays used below: data rows, column names in parameters, and
        // outputParameters; each is null-checked before use.
        JsonData jsonData = gson.fromJson(jsonString, JsonData.class);

        String[][] data = jsonData.data;
        String testDataFields = System.getenv("LEANFT_TEST_DATA_FIELDS");
        // With no class/method selection, rows are returned as-is with no column mapping or
        // validation, or null when the JSON has no data.
        if (isNullOrEmpty(testDataFields)) {
            return (data == null ? null : Arrays.asList(data));
        }

        // With an empty trimStr, trim only strips surrounding whitespace.
        testDataFields = trim(testDataFields, "");
        testDataFields= testDataFields.replace("|", "`");
        // Both '|' and '`' act as separators and segment 0 is ignored, e.g. "x|com.example.T|run"
        // gives class "com.example.T" and method "run"; fewer than three segments throw
        // ArrayIndexOutOfBoundsException.
        String[] arr = testDataFields.split("`");

        String className = arr[1];
        String methodName = arr[2];
        String[] testClassParams = null;

        String[] dataParams = jsonData.parameters; // can be absent, can be null

        // The column count is passed on so that constructor-based mapping can check the
        // constructor's arity against it.
        if (dataParams != null && dataParams.length > 0) {
            testClassParams = getTestClassParams(className, dataParams.length);
            validateInputParameters(className, methodName, testClassParams, dataParams);
        }

        // Output parameters are validated only when this variable is non-empty.
        String bptRunData = System.getenv("LEANFT_BPT_RUN_DATA");
        if (!isNullOrEmpty(bptRunData)) {
            String[] outputParameters = jsonData.outputParameters;
            if (outputParameters != null && outputParameters.length > 0) {
                validateOutputParameters(className, methodName, outputParameters);
            }
        }

        // When the JSON lists no column names, testClassParams stays null and null is returned
        // even if rows exist.
        if (testClassParams != null && data != null) {
            return applyMapping(testClassParams, dataParams, data);
        }

        return null;
    }

    /**
     * Collects every missing name before throwing, so one error lists them all, e.g. class
     * parameters a, b, c against data columns [b] give "'a','c'".
     */
    private static void validateInputParameters(String className, String methodName, String[] testClassParams, String[] dataParams)
            throws DataSourceException {

        List<String> dataParamsList = Arrays.asList(dataParams);
        String absents = "";
        for (String testClassParam : testClassParams) {
            if (!dataParamsList.contains(testClassParam)) {
                absents += (absents.isEmpty() ? "" : ",") + "'" + testClassParam + "'";
            }
        }

        if (absents.isEmpty()) {
            return;
        }

        String message = String.format("Could not find the input parameter(s) mapped to the method argument(s): %s. Method: '%s'.", absents, methodName);

        throw new DataSourceException(className, methodName + "[]", message);
    }

    /**
     * Builds indexMap from each test-class parameter position to its data column. Example:
     * testClassParams [b, a] with dataParams [a, b, c] maps 0→1 and 1→0, so row ["1","2","3"]
     * becomes ["2","1"] and column c is dropped. A name occurring twice in dataParams maps to its
     * first occurrence.
     */
    private static Iterable<String[]> applyMapping(String[] testClassParams, String[] dataParams, String[][] data)
            throws DataSourceException {

        Map<Integer, Integer> indexMap = new HashMap<>();
        boolean directMapping = true;
        List<String> dataParamsList = Arrays.asList(dataParams);
        for (int testClassParamsIndex = 0; testClassParamsIndex < testClassParams.length; testClassParamsIndex++) {
            int dataParamIndex = dataParamsList.indexOf(testClassParams[testClassParamsIndex]);
            if (dataParamIndex < 0) {
                String message = String.format("Could not find data column for parameter '%s'.",
                        testClassParams[testClassParamsIndex]);
                throw new DataSourceException(message);
            }
            indexMap.put(testClassParamsIndex, dataParamIndex);
            if (testClassParamsIndex != dataParamIndex) {
                directMapping = false;
            }
        }

        // Rows are reused unchanged only when each parameter sits at its own index and the counts
        // match; [a, b] against [a, b, c] is direct but still goes through the copy loop so that
        // column c is dropped.
        if (directMapping && testClassParams.length == dataParams.length) {
            return Arrays.asList(data);
        }

        List<String[]> resultData = new ArrayList<>();
        // An empty testClassParams yields one empty row per data row; each source row must be long
        // enough for the highest mapped column index, or indexing throws.
        for (String[] sourceRow : data) {
            List<String> convertedRow = new ArrayList<>();
            for (int testClassParamsIndex = 0; testClassParamsIndex < testClassParams.length; testClassParamsIndex++) {
                String val = sourceRow[indexMap.get(testClassParamsIndex)];
                convertedRow.add(val);
            }
            String[] rowArray = convertedRow.toArray(new String[convertedRow.size()]);
            resultData.add(rowArray);
        }

        return resultData;
    }

    private static void validateOutputParameters(String className, String methodName, String[] entityOutputParameters)
            throws DataSourceException {

        if (entityOutputParameters == null || entityOutputParameters.length == 0) {
            return;
        }

        // Reflector itself throws DataSourceException when the class, the no-argument method or a
        // declared output field cannot be found.
        String[] classOutputParameters = Reflector.getExistingOutputParameterNames(className, methodName);
        List<String> classOutputParametersList = Arrays.asList(classOutputParameters == null ? new String[0] : classOutputParameters);
        String absents = "";
        for (String entityOutputParameter : entityOutputParameters) {
            if (!classOutputParametersList.contains(entityOutputParameter)) {
                absents += (absents.isEmpty() ? "" : ",") + "'" + entityOutputParameter + "'";
            }
        }
        if (absents.isEmpty()) {
            return;
        }

        String message = String.format("Could not find the output parameter(s) mapped to the entity output parameter(s): %s. Method: '%s'.", absents, methodName);

        throw new DataSourceException(className, methodName + "[]", message);
    }

    /**
     * Public fields annotated with JUnit's Parameterized.Parameter take precedence; the
     * constructor is consulted only when no such field exists. A DataSourceException from
     * Reflector about several public constructors passes through unchanged, while the
     * annotation-count exception and ClassNotFoundException are rewrapped with user-facing
     * messages.
     */
    private static String[] getTestClassParams(String className, int paramsCount)
            throws DataSourceException {
        try {
            ArrayList<String> parameterList = Reflector.getParametersFromPublicFields(className);
            if (parameterList.isEmpty()) {
                try {
                    parameterList = Reflector.getParametersFromPublicConstructor(className, paramsCount);
                } catch (InvalidCtorParamAnnotationsCountException e) {
                    String ctorParamAnnotationsErrorMessage = "Each parameter of public constructor of data-driven test class must have the '@ALM(parameter = \"<test_parameter_name>\")' annotation";
                    throw new DataSourceException(ctorParamAnnotationsErrorMessage);
                }
            }

            return parameterList.toArray(new String[parameterList.size()]);
        } catch (ClassNotFoundException e) {
            String classNotFoundErrorMessage = String.format("Test class %s could not be found", className);
            throw new DataSourceException(classNotFoundErrorMessage);
        }
    }

    private static String readFromFile(String filePath) throws DataSourceException {
        // try-with-resources closes the reader on both success and error.
        try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            while (line != null) {
                sb.append(line);
                // Each line, the last included, is followed by the platform line separator, so the
                // file's own line endings are not kept.
                sb.append(System.lineSeparator());
                line = br.readLine();
            }

            return sb.toString();

        } catch (IOException ex) {
            throw new DataSourceException(String.format("Error reading from file '%s'", filePath));
        }
    }

    /**
     * Only checks that the path is non-empty and resolves to a canonical path; a file that does
     * not exist passes here and fails later in readFromFile.
     */
    private static boolean isPathValid(String path) {
        if (isNullOrEmpty(path)) {
            return false;
        }
        File file = new File(path);
        String fullPath;
        try {
            fullPath = file.getCanonicalPath();
        } catch (IOException e) {
            return false;
        }

        if (isNullOrEmpty(fullPath)) {
            return false;
        }

        return true;
    }

    private static boolean isNullOrEmpty(String str) {
        return (str == null || str.isEmpty());
    }

    // Strips whitespace and the given prefix/suffix repeatedly until nothing changes.
    private static String trim(String source, String trimStr) {
        String result = source.trim();
        if(result.startsWith(trimStr)) {
            result = result.substring(trimStr.length());
        }
        if(result.endsWith(trimStr)) {
            result = result.substring(0, result.length() - trimStr.length());
        }
        if( !result.equals(source) ) {
            result = trim(result,trimStr);
        }
        return result;
    }

    public static Map<String, String> getOutputParametersData(Object testClass, String methodName)
            throws DataSourceException {

        return Reflector.getOutputParametersData(testClass, methodName);
    }

    /**
     * Saves output parameters to data store.
     * @param data Data to be stored.
     * @param folderPath Path to folder in which the file should be created.
     * @param fileName Name of file to store data.
     * @return Actual path of saved file.
     * @throws DataSourceException if the data cannot be saved.
     */
    public static String save(Map<String, Object> data, String folderPath, String fileName)
            throws DataSourceException {

        return DataStorage.save(data, folderPath, fileName);
    }
}
