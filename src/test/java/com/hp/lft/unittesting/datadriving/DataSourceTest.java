/*
 * Tests DataSource by writing JSON data files into a temporary folder and calling getDataTable
 * with environment variables set only for that call. LEANFT_DATASOURCE_PATH points at the file,
 * and LEANFT_TEST_DATA_FIELDS names a test class as "1|class|run". CtorTest receives its columns
 * through @ALM constructor parameters, and FieldTest receives them through Parameterized
 * @Parameter fields. failure runs a call and returns the message it throws, so each error check
 * matches only part of that message.
 */
package com.hp.lft.unittesting.datadriving;

import com.hp.lft.unittesting.OutputParameters;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.Parameterized.Parameter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static com.github.stefanbirkner.systemlambda.SystemLambda.withEnvironmentVariable;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DataSourceTest {

    /**
     * The constructor declares b before a, so rows must come back in constructor order; out = a +
     * b gives "12" for b = "2", a = "1".
     */
    public static class CtorTest {
        public String out;

        public CtorTest(@ALM(parameter = "b") String b, @ALM(parameter = "a") String a) {
            out = a + b;
        }

        @OutputParameters({"out"})
        public void run() {
        }
    }

    public static class FieldTest {
        /**
         * Index 1 goes to password and the default index 0 goes to user, so rows are expected as
         * user, password whatever the field order.
         */
        @Parameter(1)
        public String password;
        @Parameter
        public String user;
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call creates a new file in the rule's folder, and the rule removes it after the test.
     */
    private String dataFile(String json) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        return file.getPath();
    }

    /**
     * A null argument leaves that variable unset for the call.
     */
    private List<String[]> table(String json, String testClass, String bptRunData) throws Exception {
        return withEnvironmentVariable("LEANFT_DATASOURCE_PATH", dataFile(json))
                .and("LEANFT_TEST_DATA_FIELDS", testClass == null ? null : "1|" + testClass + "|run")
                .and("LEANFT_BPT_RUN_DATA", bptRunData)
                .execute(() -> {
                    List<String[]> rows = new ArrayList<>();
                    // The rows are collected inside execute so that any reading done while
                    // iterating still sees the variables.
                    DataSource.getDataTable().forEach(rows::add);
                    return rows;
                });
    }

    /**
     * fail throws an AssertionError, which catch (Exception) does not catch; the null return only
     * satisfies the compiler.
     */
    private static String failure(Callable<?> call) {
        try {
            call.call();
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("no exception");
        return null;
    }

    @Test
    public void constructorNamesReorderColumns() throws Exception {
        // Row [1,2] binds a = 1 and b = 2; in constructor order (b, a) that becomes [2,1].
        List<String[]> rows = table("{\"parameters\":[\"a\",\"b\"],\"data\":[[\"1\",\"2\"],[\"3\",\"4\"]]}",
                CtorTest.class.getName(), null);
        assertEquals(2, rows.size());
        assertArrayEquals(new String[]{"2", "1"}, rows.get(0));
        assertArrayEquals(new String[]{"4", "3"}, rows.get(1));
    }

    @Test
    public void parameterFieldsOrderColumnsAndDropOthers() throws Exception {
        // Columns password, extra, user with row pw, x, joe give index 0 (user) = joe and index 1
        // (password) = pw; extra is dropped.
        List<String[]> rows = table("{\"parameters\":[\"password\",\"extra\",\"user\"],\"data\":[[\"pw\",\"x\",\"joe\"]]}",
                FieldTest.class.getName(), null);
        assertArrayEquals(new String[]{"joe", "pw"}, rows.get(0));
    }

    @Test
    public void rowsInFileOrderWithoutTestDataFields() throws Exception {
        // With no test class named, rows stay in file order.
        List<String[]> rows = table("{\"parameters\":[\"a\",\"b\"],\"data\":[[\"1\",\"2\"]]}", null, null);
        assertArrayEquals(new String[]{"1", "2"}, rows.get(0));
    }

    @Test
    public void outputParametersAreCheckedAgainstTheMethod() throws Exception {
        // %s either adds a "total" output parameter or adds nothing; run lists only "out", so
        // "total" is reported, and without it one row loads.
        String data = "{\"parameters\":[\"a\",\"b\"],\"data\":[[\"1\",\"2\"]],\"outputParameters\":[\"out\"%s]}";
        String message = failure(() -> table(String.format(data, ",\"total\""), CtorTest.class.getName(), "run"));
        assertTrue(message, message.contains("output parameter(s): 'total'."));
        assertEquals(1, table(String.format(data, ""), CtorTest.class.getName(), "run").size());
    }

    @Test
    public void outputParametersDataReadsTheFields() throws Exception {
        // Constructor arguments ("2", "1") bind b = "2" and a = "1", so out = "12"; a null field
        // still appears as a key mapped to null.
        Map<String, String> values = DataSource.getOutputParametersData(new CtorTest("2", "1"), "run");
        assertEquals(Collections.singletonMap("out", "12"), values);
        CtorTest unset = new CtorTest("2", "1");
        unset.out = null;
        assertEquals(Collections.singletonMap("out", null), DataSource.getOutputParametersData(unset, "run"));
    }

    @Test
    public void saveWritesTheMapIntoANewFolder() throws Exception {
        // The folder new/out does not exist yet, so save must create it; Gson writes compact JSON.
        File folderPath = new File(folder.getRoot(), "new/out");
        String path = DataSource.save(Collections.<String, Object>singletonMap("out", "12"), folderPath.getPath(), "out.json");
        assertEquals(new File(folderPath, "out.json").getAbsolutePath(), path);
        assertEquals("{\"out\":\"12\"}", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
    }

    @Test
    public void errorsAreReported() throws Exception {
        String ctor = CtorTest.class.getName();
        // The checks in order: no data path, a missing file, an unknown class, and a single column
        // against CtorTest's two constructor parameters, which prompts the @ALM form.
        assertTrue(failure(() -> withEnvironmentVariable("LEANFT_DATASOURCE_PATH", null)
                .execute(DataSource::getDataTable)).contains("valid only when running from ALM"));
        String missingFile = new File(folder.getRoot(), "missing.json").getPath();
        assertTrue(failure(() -> withEnvironmentVariable("LEANFT_DATASOURCE_PATH", missingFile)
                .execute(DataSource::getDataTable)).contains("Error reading from file"));
        assertTrue(failure(() -> table("{\"parameters\":[\"a\"],\"data\":[]}", "no.Such", null))
                .contains("Test class no.Such could not be found"));
        assertTrue(failure(() -> table("{\"parameters\":[\"a\"],\"data\":[]}", ctor, null))
                .contains("'@ALM(parameter = \"<test_parameter_name>\")'"));
        // Columns a and c leave b with no matching column, so b is reported.
        assertTrue(failure(() -> table("{\"parameters\":[\"a\",\"c\"],\"data\":[]}", ctor, null))
                .contains("argument(s): 'b'."));
        // FieldTest gets no user column, so user is reported.
        assertTrue(failure(() -> table("{\"parameters\":[\"password\",\"extra\"],\"data\":[]}", FieldTest.class.getName(), null))
                .contains("argument(s): 'user'."));
    }
}
