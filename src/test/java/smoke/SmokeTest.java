package smoke;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
  @Test public void res() {
    assertEquals("Connect", RuntimeEnvironment.getApplication().getString(com.branoro.connect.R.string.app_name));
    android.support.v7.app.AppCompatActivity a = null;
  }
}
