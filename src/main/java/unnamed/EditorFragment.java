/*
 * Reads the whole file at "path" into the editor when the view is built, writes the editor's text
 * back when save is pressed, and reports the outcome to the target fragment once the fragment is
 * removed. The save listener and onDestroyView share resultCode. It flips to OK only after a write
 * succeeds, and the back stack pop that follows leads to the removal that delivers the code. A
 * failed read or write does not throw; the exception text is shown as the field's error.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.wq.myandroidtoolspro.R;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Edits the text of the file at the "path" argument and saves it back. When it closes, it tells
 * its target whether the file was saved (RESULT_OK) or not (RESULT_CANCELED).
 */
public final class EditorFragment extends HostFragment {
    private EditText editText;
    /**
     * Stays RESULT_CANCELED unless a save succeeds, so leaving with back or after a failed save
     * reports canceled.
     */
    private int resultCode = Activity.RESULT_CANCELED;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final File file = new File(getArguments().getString("path"));
        View view = inflater.inflate(R.layout.fragment_editor, container, false);
        editText = (EditText) view.findViewById(R.id.editor);
        try (Reader reader = new FileReader(file)) {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            // Appends chunks of up to 4096 chars and stops when read returns -1 at end of stream.
            // For example, 10000 chars arrive as 4096, 4096 and 1808.
            for (int n; (n = reader.read(buffer)) > 0; ) {
                text.append(buffer, 0, n);
            }
            editText.setText(text);
        } catch (IOException e) {
            // setText runs only after the whole read, so on a failure the field keeps no file
            // text.
            editText.setError(e.toString());
        }
        view.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FileWriter truncates the file, so the saved text replaces the old content
                // entirely.
                try (Writer writer = new FileWriter(file)) {
                    writer.write(editText.getText().toString());
                    resultCode = Activity.RESULT_OK;
                    // Popping removes this fragment, which makes onDestroyView see isRemoving()
                    // and send RESULT_OK.
                    getFragmentManager().popBackStack();
                } catch (IOException e) {
                    editText.setError(e.toString());
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onDestroyView also runs when the view is dropped while the fragment stays on the back
        // stack. The isRemoving check sends the result only on real removal, with no data Intent.
        if (isRemoving() && getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, null);
        }
    }
}
