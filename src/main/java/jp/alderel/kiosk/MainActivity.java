package jp.alderel.kiosk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONObject;

/** The launcher screen: the staff buttons for the printer check, the test print and the app update. */
public final class MainActivity extends Activity {
  private PrinterTest printer;
  private AppUpdate update;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    TextView printerStatus = findViewById(R.id.printer_status);
    TextView updateStatus = findViewById(R.id.update_status);
    printer = new PrinterTest(this, status -> show(printerStatus, status));
    update = new AppUpdate(this, data -> show(updateStatus, data));
    findViewById(R.id.check).setOnClickListener(v -> printer.check());
    findViewById(R.id.print).setOnClickListener(v -> printer.print());
    findViewById(R.id.update).setOnClickListener(v -> update.check());
  }

  /** The helpers report from their worker threads, so the text is set on the UI thread. */
  private void show(TextView view, JSONObject status) {
    runOnUiThread(() -> view.setText(status.optString("message")));
  }

  @Override
  protected void onDestroy() {
    printer.close();
    update.close();
    super.onDestroy();
  }
}
