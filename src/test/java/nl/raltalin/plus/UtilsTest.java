package nl.raltalin.plus;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class UtilsTest {

	@Test
	public void errorCodeGivesItsTextAndUnknownCodesTheGenericOne() {
		Context context = RuntimeEnvironment.getApplication();
		Utils utils = ServiceContainer.getInstance().getUtils();
		assertEquals(context.getString(R.string.sbs_error_invalid_email), utils.getErrorMessage("invalid_email"));
		assertEquals(context.getString(R.string.sbs_error_unknown), utils.getErrorMessage("no_such_code"));
	}
}
