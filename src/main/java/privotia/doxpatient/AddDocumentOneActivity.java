/*
 * First step of adding a document: it lists three tappable rows for SMART, PRESCRIPTION and
 * REPORT. Each row is built from one layout and carries its type string as its tag. A tap reads
 * that tag back and opens AddSmartPrescriptionActivity for SMART, or AddDocumentTwoActivity with a
 * "type" extra for the other two.
 */
package privotia.doxpatient;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AddDocumentOneActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_a_document);
        setTitle(getString(R.string.add_a_document));

        // The rows appear on screen in the order they are added here.
        loadDocumentTypes();
    }

    void loadDocumentTypes(){
        LinearLayout llTypes = (LinearLayout) findViewById(R.id.linearLayoutDocumentType);

        llTypes.addView(getTypeView("SMART"));
        llTypes.addView(getTypeView("PRESCRIPTION"));
        llTypes.addView(getTypeView("REPORT"));
    }

    View getTypeView(String type){
        RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_document_type, null);
        // A type other than these three keeps the layout's own texts and image, but it still gets
        // a tag and a click handler.
        if(type.equals("SMART")){
            ((TextView)layout.findViewById(R.id.textViewName)).setText(R.string.tag_qr_code);
            ((TextView)layout.findViewById(R.id.textViewInfo)).setText(R.string.tag_qr_code_info);
            ((ImageView)layout.findViewById(R.id.imageViewType)).setImageResource(R.drawable.ic_add_smart_prescription);
        }
        else if(type.equals("PRESCRIPTION")){
            ((TextView)layout.findViewById(R.id.textViewName)).setText(R.string.prescription_normal);
            ((TextView)layout.findViewById(R.id.textViewInfo)).setText(R.string.prescription_note_normal);
            ((ImageView)layout.findViewById(R.id.imageViewType)).setImageResource(R.drawable.ic_prescription);
        }
        else if(type.equals("REPORT")){
            ((TextView)layout.findViewById(R.id.textViewName)).setText(R.string.report_normal);
            ((TextView)layout.findViewById(R.id.textViewInfo)).setText(R.string.report_note_normal);
            ((ImageView)layout.findViewById(R.id.imageViewType)).setImageResource(R.drawable.ic_new_report);
        }
        // The click handler reads the type from this tag, not from the method parameter.
        layout.setTag(type);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String type = v.getTag().toString();
                if(type.equals("SMART")){
                    Intent intent = new Intent(getContext(), AddSmartPrescriptionActivity.class);
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(getContext(), AddDocumentTwoActivity.class);
                    // Any type that is neither SMART nor PRESCRIPTION, an unknown one included, is
                    // sent as TYPE_REPORT.
                    intent.putExtra("type", type.equals("PRESCRIPTION") ? AddDocumentTwoActivity.TYPE_PRESCRIPTION : AddDocumentTwoActivity.TYPE_REPORT);
                    startActivity(intent);
                }
            }
        });
        return layout;
    }
}
