/*
 * Sends one fiscal printer command, picked from a spinner, through EpsonFiscalDriver and logs the
 * request and the answer in a scrolling text panel. Each button press builds a new driver from the
 * shared Settings (interface, baud rate, host name) and maps the spinner position to a command
 * code, an extension and a field list. It then hands the call to a single background thread. That
 * thread times the call and posts formatted lines back to the main thread through appendLine,
 * which colours them with stringToSpannable. The executor is shut down when the fragment is
 * destroyed.
 */
package epson.epsonfiscaldriverexample;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.epson.fiscaldriver.EpsonFiscalDriver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TerminalFragment extends Fragment {

    private TextView receiveText;
    /**
     * This Settings object is shared with the config fragment and read at every press, so changes
     * made there apply to the next send.
     */
    private Settings settings;
    // Runs the sends one at a time off the main thread, where Android refuses network I/O.
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    TerminalFragment(Settings appSettings) {
        settings = appSettings;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retained, so this instance, with its executor and Settings reference, survives
        // configuration changes instead of being rebuilt.
        setRetainInstance(true);

        // The host name is overwritten each time this fragment is created, so the LAN host starts
        // from this scheme prefix whatever Settings held before.
        settings.current_host_name = "http://";
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_terminal, container, false);

        receiveText = view.findViewById(R.id.receive_text);
        receiveText.setTextColor(getResources().getColor(R.color.colorRecieveText));
        // Lets the log scroll inside the TextView as lines keep being appended.
        receiveText.setMovementMethod(ScrollingMovementMethod.getInstance());

        final View send_command_button = view.findViewById(R.id.send_command_button);
        send_command_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new driver is made on each press, so each send is configured from the Settings
                // values of that moment.
                EpsonFiscalDriver efd       = new EpsonFiscalDriver();
                // Interface index 0, 1 and 2 map to USB, serial and LAN; any other value makes no
                // setInterface call.
                switch (settings.current_interface) {
                    case 0:  efd.setInterface(EpsonFiscalDriver.Interfaces._usb_);     break;
                    case 1:  efd.setInterface(EpsonFiscalDriver.Interfaces._serial_);  break;
                    case 2:  efd.setInterface(EpsonFiscalDriver.Interfaces._lan_);     break;
                }
                // The baud rate is applied only for serial; a value outside the eight listed
                // rates, for example 14400, makes no setBaudRate call.
                if (efd.getInterface() == EpsonFiscalDriver.Interfaces._serial_) {
                    switch (settings.current_baud_rate) {
                        case 9600:    efd.setBaudRate(EpsonFiscalDriver.BaudRates.br_9600);    break;
                        case 1200:    efd.setBaudRate(EpsonFiscalDriver.BaudRates.br_1200);    break;
                        case 2400:    efd.setBaudRate(EpsonFiscalDriver.BaudRates.br_2400);    break;
                        case 4800:    efd.setBaudRate(EpsonFiscalDriver.BaudRates.br_4800);    break;
                        case 19200:   efd.setBaudRate(EpsonFiscalDriver.BaudRates.br_19200);   break;
                        case 38400:   efd.setBaudRate(EpsonFiscalDriver.BaudRates.br_38400);   break;
                        case 57600:   efd.setBaudRate(EpsonFiscalDriver.BaudRates.br_57600);   break;
                        case 115200:  efd.setBaudRate(EpsonFiscalDriver.BaudRates.br_115200);  break;
                    }
                }
                // The host name is passed only for LAN.
                if (efd.getInterface() == EpsonFiscalDriver.Interfaces._lan_) {
                    efd.setHostName(settings.current_host_name);
                }

                // These defaults, code 0, extension 0 and null fields, remain only when the
                // spinner position is outside 0 to 16.
                short command = 0, command_extension = 0;
                String[] fields = null;
                Spinner command_spinner = view.findViewById(R.id.commands_spinner);
                // The spinner position picks the command. Each case sets a code, an extension
                // (nonzero only in cases 7 and 15) and the fields sent with it, where empty
                // strings still count as fields.
                switch (command_spinner.getSelectedItemPosition()) {
                    case 0:     command = (short)0x0001; command_extension = (short)0x0000; fields = new String[] { };                  break;
                    case 1:     command = (short)0x020A; command_extension = (short)0x0000; fields = new String[] { };                  break;
                    case 2:     command = (short)0x0402; command_extension = (short)0x0000; fields = new String[] { };                  break;
                    case 3:     command = (short)0x05C2; command_extension = (short)0x0000; fields = new String[] { };                  break;
                    case 4:     command = (short)0x0701; command_extension = (short)0x0000; fields = new String[] { "1" };              break;
                    case 5:     command = (short)0x0702; command_extension = (short)0x0000; fields = new String[] { };                  break;
                    case 6:     command = (short)0x0201; command_extension = (short)0x0000; fields = new String[] { };                  break;
                    case 7:     command = (short)0x0801; command_extension = (short)0x0C00; fields = new String[] { };                  break;
                    case 8:     command = (short)0x0952; command_extension = (short)0x0000; fields = new String[] { "1", "9999" };     break;
                    case 9:     command = (short)0x0970; command_extension = (short)0x0000; fields = new String[] { };                  break;
                    case 10:    command = (short)0x0971; command_extension = (short)0x0000; fields = new String[] { };                  break;
                    case 11:    command = (short)0x0972; command_extension = (short)0x0000; fields = new String[] { };                  break;
                    case 12:    command = (short)0x0210; command_extension = (short)0x0000; fields = new String[] { };                  break;
                    case 13:    command = (short)0x0A01; command_extension = (short)0x0000; fields = new String[] { };                  break;
                    case 14:    command = (short)0x0A02; command_extension = (short)0x0000; fields = new String[] { "", "", "", "", "SHAMPOO TRESEMME", "10000", "100000", "2100", "", "", "", "", "CodigoInterno4567890123456789012345678901234567890", "01", "" };     break;
                    case 15:    command = (short)0x0A06; command_extension = (short)0x0003; fields = new String[] { "", "", "", "", "", "", "" };    break;
                    case 16:    command = (short)0x0A07; command_extension = (short)0x0000; fields = new String[] { };                  break;
                }

                // These are effectively final copies: the lambda below cannot capture command or
                // fields, because the switch reassigns them.
                short sent_command = command, sent_extension = command_extension;
                String[] sent_fields = fields;
                TextView receive_panel = view.findViewById(R.id.receive_text);
                receive_panel.setSelected(true);
                // Long log lines stay on one line and scroll sideways instead of wrapping.
                receive_panel.setHorizontallyScrolling(true);
                // Runs on the sender thread; a press made while an earlier send is still running
                // waits in the queue.
                sender.execute(() -> {
                EpsonFiscalDriver.Answer answer = null;
                try {
                    // nanoTime times only the sendCommand call and is unaffected by wall clock
                    // changes.
                    long start = System.nanoTime();
                    answer = efd.sendCommand(sent_command, sent_extension, sent_fields);
                    long end = System.nanoTime();

                    // The request line shows code and extension as four hex digits each, then
                    // every field; for example 0x0701 with field "1" gives "0701|0000|1".
                    String str_out = String.format("%04X|%04X", sent_command, sent_extension);
                    for(String field : sent_fields)
                        str_out = str_out + "|" + field;
                    int color_log = R.color.colorRecieveText;
                    appendLine(receive_panel, "000.000 => " + str_out + "\n", color_log);

                    // The answer line shows the return code, fiscal status and printer status in
                    // hex, followed by each answer field, all separated by "|".
                    String str_in = String.format("%04X|%04X|%04X", answer.ReturnCode, answer.FiscalStatus, answer.PrinterStatus);
                    for(int i = 0; i < answer.Fields.length; i++)
                        str_in = str_in + "|" + answer.Fields[i];
                    // For example, 1,234,567,890 ns splits into 1 s and 234 ms and prints as
                    // 001.234; the sub-millisecond remainder is dropped.
                    long difference = end - start;
                    // elapsed time as seconds.milliseconds
                    String time_s = String.format("%03d.%03d", difference / 1000000000L, (difference % 1000000000L) / 1000000L);
                    appendLine(receive_panel, time_s + " <= " + str_in + "\n", color_log);
                } catch (Exception e) {
                    // Any exception thrown while sending or formatting ends here and is logged in
                    // the error colour. Nothing is rethrown, so the sender thread keeps serving
                    // later presses.
                    appendLine(receive_panel, "Error:     " + e.getMessage() + "\n", R.color.colorReceiveError);
                }
                });
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets a send already queued finish, but accepts no new ones.
        sender.shutdown();
    }

    // Appends a coloured line on the main thread.
    void appendLine(TextView panel, String str, int color) {
        // Views may only be changed on the main thread, and this is called from the sender thread.
        panel.post(() -> panel.append(stringToSpannable(str, color)));
    }

    /**
     * Wraps the whole string in one foreground colour span, resolved from the colour resource id,
     * so each appended line keeps its own colour.
     */
    Spannable stringToSpannable(String str, int color) {
        ForegroundColorSpan fcs = new ForegroundColorSpan(getResources().getColor(color));
        Spannable out           = new SpannableString(str);
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the line outside the span.
        out.setSpan(fcs, 0, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return out;
    }

}
