/*
 * Starts the app for a person to look at: the stub server, then the app under Robolectric (the
 * host here) from its launcher activity, PMSplashActivity, until PMHomeActivity shows; then it
 * prints what the home screen shows. Run by the README's start command; not a test.
 */
package stubserver;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velvotro.android.pfwfantasylite.R;
import com.velvotro.android.phoenix.AppTestSupport;
import com.velvotro.android.phoenix.core.activities.PMHomeActivity;

import org.junit.Test;

public class AppStart extends AppTestSupport {
	@Test
	public void start() throws Exception {
		final PMHomeActivity home = launchHome().get();
		final ViewGroup content = (ViewGroup) home.findViewById(R.id.tabcontent);
		waitFor(() -> content.findViewById(R.id.title) != null);

		StringBuilder screen = new StringBuilder("\n=== PMHomeActivity ===\nTabs:");
		ViewGroup tabs = (ViewGroup) home.findViewById(R.id.tabbuttonholder);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			TextView tab = (TextView) tabs.getChildAt(i);
			screen.append(tab.isSelected() ? " [" + tab.getText() + "]" : " " + tab.getText());
		}
		screen.append("\nSelected section:\n");
		print(content, screen);
		System.out.println(screen);
	}

	private static void print(View view, StringBuilder screen) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			screen.append("  ").append(((TextView) view).getText()).append('\n');
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				print(list.getAdapter().getView(i, null, list), screen);
		}
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), screen);
	}
}
