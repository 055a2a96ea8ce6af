/*
 * Runs login once for each data row: JUnit's Parameterized runner takes the rows from
 * DataSource.getDataTable and passes each row to the constructor, whose @ALM annotations name the
 * data-source parameters. login sets greeting, then reads the fields that @OutputParameters lists
 * and saves them as JSON.
 */
import com.hp.lft.unittesting.OutputParameters;
import com.hp.lft.unittesting.datadriving.ALM;
import com.hp.lft.unittesting.datadriving.DataSource;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import java.util.HashMap;
import java.util.Map;

/**
 * A data-driven test: its rows come from the data file that LEANFT_DATASOURCE_PATH names.
 */
@RunWith(Parameterized.class)
public class LoginTest {
    private final String user;
    private final String password;
    public String greeting;

    public LoginTest(@ALM(parameter = "user") String user, @ALM(parameter = "password") String password) {
        this.user = user;
        this.password = password;
    }

    @Parameterized.Parameters
    public static Iterable<String[]> data() throws Exception {
        return DataSource.getDataTable();
    }

    @Test
    @OutputParameters({"greeting"})
    public void login() throws Exception {
        greeting = "Hello " + user + ", your password has " + password.length() + " characters";

        // The returned map is copied into a Map<String, Object> because save takes that type and a
        // Map<String, String> cannot be passed as one.
        Map<String, Object> output = new HashMap<>(DataSource.getOutputParametersData(this, "login"));
        // The file is named after the user, so two rows with the same user write to the same file.
        System.out.println("Saved " + DataSource.save(output, "target/example-output", user + ".json"));
    }
}
