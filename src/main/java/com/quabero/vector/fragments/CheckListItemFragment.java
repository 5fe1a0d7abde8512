/*
 * Shows one checklist's items as rows, each with typed answer inputs and four action buttons, and
 * passes the results to the order detail fragment. onCreate reads the checklist list and the
 * selected index from the arguments, and onCreateView builds the header and calls populateView.
 * populateView inflates a row per item and fills its inputs through fillAnswers and the get*Answer
 * builders. An action click runs checkAnswers to validate the inputs and write them back into the
 * Answer objects, then hides the row, highlights the button, and adds or removes interventions or
 * service leads through the OrderDetailFragment found by tag. The "all" switch overrides row
 * hiding, the save-as-photo button renders the whole list into a checklist photo, and back swaps
 * in CheckListFragment.
 */
package com.quabero.vector.fragments;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.quabero.vector.MainActivity;
import com.quabero.vector.R;
import com.quabero.vector.object.Answer;
import com.quabero.vector.object.CheckList;
import com.quabero.vector.object.CheckListItem;
import com.quabero.vector.object.Choice;
import com.quabero.vector.object.Intervention;
import com.quabero.vector.object.Photo;
import com.quabero.vector.object.ServiceLead;
import com.quabero.vector.util.CustomExceptionHandler;
import com.quabero.vector.util.NumberHelper;
import com.quabero.vector.util.PhotoHelper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CheckListItemFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, OnClickListener {
    public static final String TAG = "CheckListItemFragment";
    public static final String TAG_POSITION = "position";
    public static final String TAG_DATA = "checkLists";
    /**
     * Added to a choice id to form its radio button's view id, and subtracted again when reading
     * the checked button. For example, choice 7 becomes button id 50007.
     */
    public static final int CHOICE_OFFSET = 50000;
    /**
     * Index into checkLists of the checklist shown here, read from the arguments under
     * TAG_POSITION.
     */
    private int position;
    /**
     * Every checklist passed in the arguments, kept whole so that popBack can hand the same list
     * on to CheckListFragment.
     */
    private ArrayList<CheckList> checkLists;
    /**
     * Items of the selected checklist. populateView, findCheckListItemById and the answer lookups
     * all work on this list.
     */
    private ArrayList<CheckListItem> checkListItems;
    private LayoutInflater inflater;
    /**
     * When checked, showHideCheckListItem forces every row visible, whatever visibility it is
     * asked for.
     */
    private Switch switchAll;
    /**
     * Holds one row per checklist item, in the order of checkListItems. It is also the view
     * captured as a photo.
     */
    private LinearLayout layoutCheckListItems;
    /**
     * Reassigned for each row in populateView, and attached to that row's buttons in the same loop
     * pass, so each row keeps the listener built for its own item.
     */
    private View.OnClickListener actionButtonClickListener;

    public CheckListItemFragment() {
    }

    /**
     * Shared instance handed out by getInstance and cleared by reset.
     */
    private static volatile CheckListItemFragment instance = null;

    /**
     * Creates the instance on the first call and returns the same one after that, until reset is
     * called.
     */
    public static CheckListItemFragment getInstance() {
        if (instance == null) {
            synchronized (CheckListItemFragment.class) {
                instance = new CheckListItemFragment();
            }
        }
        return instance;
    }

    /**
     * After this, the next getInstance call builds a new fragment.
     */
    public static void reset() {
        if (instance != null) {
            instance = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomExceptionHandler.activate();
        // Bind data and determine fields
        Bundle args = getArguments();
        // The arguments must contain both TAG_POSITION and TAG_DATA, and the position must be a
        // valid index into the list.
        position = args.getInt(TAG_POSITION);
        checkLists = (ArrayList<CheckList>) args.getSerializable(TAG_DATA);
        checkListItems = checkLists.get(position).getCheckListItems();
        // Kept for populateView and the answer builders, which inflate rows outside onCreateView.
        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_check_list_items, container, false);
        TextView textViewLabel = (TextView) rootView
                .findViewById(R.id.textViewLabel);
        switchAll = (Switch) rootView.findViewById(R.id.switchOneAll);
        Button buttonBack = (Button) rootView.findViewById(R.id.buttonBackItems);
        Button buttonSaveViewAsPhoto = (Button) rootView.findViewById(R.id.buttonSaveAsFoto);
        layoutCheckListItems = (LinearLayout) rootView.findViewById(R.id.layoutCheckListItems);
        textViewLabel.setText(checkLists.get(position).getDescription());
        switchAll.setOnCheckedChangeListener(this);
        buttonBack.setOnClickListener(this);
        buttonSaveViewAsPhoto.setOnClickListener(this);
        // With a single checklist there is no list to go back to, so the back button is removed.
        if (checkLists.size() == 1)
            buttonBack.setVisibility(View.GONE);
        // Runs after switchAll is assigned, because showHideCheckListItem reads the switch state
        // while rows are built.
        populateView();
        return rootView;
    }

    /**
     * Builds one row per item, in list order. Items already updated or filled start hidden and
     * tagged with their id, so that showHideCheckListItems can find them again later.
     */
    private void populateView() {
        for (final CheckListItem item : checkListItems) {
            final View rowView = inflater.inflate(R.layout.item_check_list, null, false);
            // The tag is set only on rows that get hidden. Untagged rows are never hidden again
            // when the switch is turned off.
            if (item.getUpdated() || item.getFilled()) {
                rowView.setTag(item.getId());
                showHideCheckListItem(rowView, View.GONE);
            }
            final List<Answer> answersList = item.getAnswers();
            final TextView textViewDescription = (TextView) rowView.findViewById(R.id.textViewDescriptionItem);
            final LinearLayout answersLayout = (LinearLayout) rowView.findViewById(R.id.answersLayout);
            final Button buttonOk = (Button) rowView.findViewById(R.id.buttonOk);
            final Button buttonForget = (Button) rowView.findViewById(R.id.buttonForget);
            final Button buttonIntervention = (Button) rowView.findViewById(R.id.buttonIntervention);
            final Button buttonServiceLead = (Button) rowView.findViewById(R.id.buttonServiceLead);
            // The order of this list does not matter to setButtonAction, which compares view ids
            // only.
            final List<Button> buttons = new ArrayList<>(4);
            buttons.add(buttonOk);
            buttons.add(buttonForget);
            buttons.add(buttonIntervention);
            buttons.add(buttonServiceLead);
            // Each action code highlights its own button. Any other code leaves every button
            // unhighlighted.
            switch (item.getAction()) {
                case CheckListItem.ACTION_OK:
                    setButtonAction(buttonOk.getId(), buttons);
                    break;
                case CheckListItem.ACTION_INTERVENTION:
                    setButtonAction(buttonIntervention.getId(), buttons);
                    break;
                case CheckListItem.ACTION_SERVICE_LEAD:
                    setButtonAction(buttonServiceLead.getId(), buttons);
                    break;
                case CheckListItem.ACTION_FORGET:
                    setButtonAction(buttonForget.getId(), buttons);
                    break;
            }
            final View view = rowView;
            actionButtonClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.buttonIntervention:
                            if (item.getAction() != CheckListItem.ACTION_INTERVENTION) {
                                if (checkAnswers(answersLayout, item)) {
                                    item.setAction(CheckListItem.ACTION_INTERVENTION);
                                    view.setTag(item.getId());
                                    // The intervention and service lead branches also clear the
                                    // row view's own click listener.
                                    view.setOnClickListener(null);
                                    showHideCheckListItem(view, View.GONE);
                                    setButtonAction(v.getId(), buttons);
                                    // Adds one intervention that refers to this item to the order
                                    // detail fragment.
                                    createIntervention(item);
                                    item.setUpdated(true);
                                    showUpdateButtonsIfNeeded();
                                }
                            }
                            break;
                        case R.id.buttonOk:
                            if (item.getAction() != CheckListItem.ACTION_OK) {
                                if (checkAnswers(answersLayout, item)) {
                                    item.setAction(CheckListItem.ACTION_OK);
                                    view.setTag(item.getId());
                                    showHideCheckListItem(view, View.GONE);
                                    setButtonAction(v.getId(), buttons);
                                    // Choosing ok removes earlier interventions and service leads
                                    // that carry this item's description.
                                    checkPreviousData(item.getDescription());
                                    item.setUpdated(true);
                                    showUpdateButtonsIfNeeded();
                                }
                            }
                            break;
                        case R.id.buttonServiceLead:
                            if (item.getAction() != CheckListItem.ACTION_SERVICE_LEAD) {
                                if (checkAnswers(answersLayout, item)) {
                                    item.setAction(CheckListItem.ACTION_SERVICE_LEAD);
                                    view.setTag(item.getId());
                                    view.setOnClickListener(null);
                                    showHideCheckListItem(view, View.GONE);
                                    setButtonAction(v.getId(), buttons);
                                    createServiceLead(item);
                                    item.setUpdated(true);
                                    showUpdateButtonsIfNeeded();
                                }
                            }
                            break;
                        case R.id.buttonForget:
                            if (item.getAction() != CheckListItem.ACTION_FORGET) {
                                if (checkAnswers(answersLayout, item)) {
                                    item.setAction(CheckListItem.ACTION_FORGET);
                                    view.setTag(item.getId());
                                    showHideCheckListItem(view, View.GONE);
                                    setButtonAction(v.getId(), buttons);
                                    item.setUpdated(true);
                                    // Forget likewise clears earlier interventions and service
                                    // leads with the same description.
                                    checkPreviousData(item.getDescription());
                                    showUpdateButtonsIfNeeded();
                                }
                            }
                            break;
                    }
                }

            };
            // The action buttons respond only for items not yet filled, or filled items whose
            // action is forget, no action or ok. For any other filled item, the buttons are shown
            // but do nothing.
            if ((!item.getFilled())
                    || (item.getFilled()) && (item.getAction() == CheckListItem.ACTION_FORGET || item.getAction() == CheckListItem.ACTION_NO_ACTION || item.getAction() == CheckListItem.ACTION_OK)) {
                buttonOk.setOnClickListener(actionButtonClickListener);
                buttonForget.setOnClickListener(actionButtonClickListener);
                buttonIntervention.setOnClickListener(actionButtonClickListener);
                buttonServiceLead.setOnClickListener(actionButtonClickListener);
            }
            textViewDescription.setText(item.getDescription());
            // Answer views are added in answersList order. checkAnswers later finds them through
            // their tags, not their positions.
            fillAnswers(answersList, answersLayout);
            layoutCheckListItems.addView(rowView);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /*
        Hide keyboard and mark that data has been changed.
     */
    private void showUpdateButtonsIfNeeded() {
        // When the order detail fragment is not present, only the keyboard is hidden.
        MainActivity.hideKeyboard(getActivity());
        OrderDetailFragment fragment = (OrderDetailFragment) getFragmentManager().
                findFragmentByTag("OrderDetailFragment");
        if (fragment != null) {
            fragment.setDataChanged(true);
        }
    }

    /*
        Remove interventions/ service leads with the current description.
     */
    private void checkPreviousData(String description) {
        // Both objects built here carry only the description; nothing else is set on them before
        // they are passed on.
        OrderDetailFragment fragment = (OrderDetailFragment) getFragmentManager().
                findFragmentByTag("OrderDetailFragment");
        if (fragment != null) {
            ServiceLead serviceLead = new ServiceLead();
            serviceLead.setDescription(description);
            Intervention intervention = new Intervention();
            intervention.setDescription(description);
            fragment.removeFromIntervention(serviceLead);
            fragment.removeFromServiceLead(intervention);
        }
    }

    /**
     * Wraps the item in a new Intervention and gives it to the order detail fragment. The toast is
     * shown only when that fragment exists, so otherwise the user sees no confirmation.
     */
    private void createIntervention(CheckListItem item) {
        Intervention intervention = new Intervention();
        intervention.setCheckListItem(item);
        OrderDetailFragment fragment = (OrderDetailFragment) getFragmentManager().
                findFragmentByTag("OrderDetailFragment");
        if (fragment != null) {
            fragment.onInterventionUpdate(intervention, -1);
            Toast.makeText(getActivity(), getString(R.string.toast_add_intervention), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Same flow as createIntervention, but builds a ServiceLead and adds it with onServiceLeadAdd.
     */
    private void createServiceLead(CheckListItem item) {
        ServiceLead serviceLead = new ServiceLead();
        serviceLead.setCheckListItem(item);
        OrderDetailFragment fragment = (OrderDetailFragment) getFragmentManager().
                findFragmentByTag("OrderDetailFragment");
        if (fragment != null) {
            fragment.onServiceLeadAdd(serviceLead);
            Toast.makeText(getActivity(), getString(R.string.toast_add_service_lead), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Gives the button whose id matches the pressed background and every other button the normal
     * one. An id not in the list leaves all of them normal.
     */
    private void setButtonAction(int id, List<Button> buttons) {
        for (Button button : buttons) {
            button.setBackgroundResource(button.getId() == id ? R.drawable.btn_default_pressed_holo_light : R.drawable.btn_default_normal_holo_light);
        }
    }

    /**
     * The requested visibility applies only while the "all" switch is off. For a LinearLayout the
     * same visibility is also set on each direct child, so a row shown again brings its contents
     * back too.
     */
    private void showHideCheckListItem(View listItem, int visibility) {
        listItem.setVisibility(switchAll.isChecked() ? View.VISIBLE : visibility);
        if (listItem instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) listItem;
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                child.setVisibility(switchAll.isChecked() ? View.VISIBLE : visibility);
            }
        }
    }

    /**
     * Walks two levels, the answer rows under root and each row's children, and matches each input
     * to its Answer by the id stored in its tag. It stops at the first failure and returns false.
     * Answers reached before the failure have already had their new values written. Only mandatory
     * text and number fields are checked for emptiness, number format and range.
     */
    private boolean checkAnswers(LinearLayout root, CheckListItem item) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof LinearLayout) {
                LinearLayout linearLayout = (LinearLayout) v;
                for (int j = 0; j < linearLayout.getChildCount(); j++) {
                    View child = linearLayout.getChildAt(j);
                    if (child instanceof EditText) {
                        EditText field = (EditText) child;
                        Object tag = field.getTag();
                        if (tag == null) {
                            Log.e("ERROR", "checkAnswers: No answer id in tag!");
                            return false;
                        }
                        // Tags hold answer ids, set by the get*Answer builders as Integer values.
                        int answerId = Integer.valueOf(tag.toString());
                        Answer answer = findAnswerById(item, answerId);
                        String value = field.getText().toString();
                        if (answer.getMandatory() == 1) {
                            String desc = answer.getDescription();
                            if (value.isEmpty()) {
                                // Puts the last stored value back into the empty field before
                                // warning the user.
                                field.setText(answer.getValue());
                                Toast.makeText(getActivity(), desc + " - Empty field!", Toast.LENGTH_SHORT).show();
                                return false;
                            }
                            // Types 2 and 3 are the number and min-max answers, matching the
                            // builders chosen in fillAnswers.
                            if (answer.getType() == 2 || answer.getType() == 3) {
                                try {
                                    NumberHelper.parse(value);
                                } catch (NumberFormatException e) {
                                    Toast.makeText(getActivity(), desc + " - Not valid number!", Toast.LENGTH_SHORT).show();
                                    return false;
                                }
                                if (answer.getType() == 3) {
                                    int min = answer.getMin();
                                    int max = answer.getMax();
                                    double doubleValue = NumberHelper.parse(value);
                                    // The range is inclusive. With min 0 and max 10, "10" passes
                                    // and "10.5" is rejected.
                                    if (doubleValue < min || doubleValue > max) {
                                        Toast.makeText(getActivity(), desc + " - The value must be between " + min
                                                + " and " + max + "!", Toast.LENGTH_SHORT).show();
                                        return false;
                                    }
                                }
                            }
                        }
                        // Optional fields are stored as typed, with no number or range check.
                        answer.setValue(value);
                    } else if (child instanceof Switch) {
                        Switch field = (Switch) child;
                        Object tag = field.getTag();
                        if (tag == null) {
                            Log.e("ERROR", "checkAnswers: No answer id in tag!");
                            return false;
                        }
                        int answerId = Integer.valueOf(tag.toString());
                        Answer answer = findAnswerById(item, answerId);
                        // Switch answers are stored as "1" when checked and "0" otherwise, the
                        // form getBooleanAnswer reads back.
                        answer.setValue(field.isChecked() ? "1" : "0");
                    } else if (child instanceof RadioGroup) {
                        RadioGroup field = (RadioGroup) child;
                        Object tag = field.getTag();
                        if (tag == null) {
                            Log.e("ERROR", "checkAnswers: No answer id in tag!");
                            return false;
                        }
                        int answerId = Integer.valueOf(tag.toString());
                        Answer answer = findAnswerById(item, answerId);
                        // Only a mandatory choice requires a selection; an optional one with none
                        // checked passes.
                        if ((answer.getMandatory() == 1) && (field.getCheckedRadioButtonId() == -1)) {
                            Toast.makeText(getActivity(), answer.getDescription() + " - You must be select an item!", Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        // The checked button id minus CHOICE_OFFSET gives back the choice id. When
                        // nothing is checked on an optional answer, the value is stored empty.
                        answer.setValue(field.getCheckedRadioButtonId() == -1 ? "" : String.valueOf(field.getCheckedRadioButtonId() - CHOICE_OFFSET));
                    }
                }
            }
        }
        return true;
    }

    /**
     * Maps answer types to builders: 1 text, 2 number, 3 min-max, 4 boolean, 5 choice. An answer
     * of any other type gets no view, so checkAnswers never reads or updates it.
     */
    private void fillAnswers(List<Answer> answersList, LinearLayout answersLayout) {
        // add a view for each answer, depending on its type
        for (Answer answer : answersList) {
            switch (answer.getType()) {
                case 1:
                    answersLayout.addView(getTextAnswer(answer));
                    break;
                case 5:
                    answersLayout.addView(getChoiceAnswer(answer));
                    break;
                case 4:
                    answersLayout.addView(getBooleanAnswer(answer));
                    break;
                case 2:
                    answersLayout.addView(getNumberAnswer(answer));
                    break;
                case 3:
                    answersLayout.addView(getMinMaxAnswer(answer));
                    break;
            }
        }
    }

    /**
     * The EditText receives the answer id both as its tag, which checkAnswers reads, and as its
     * view id. A stored value is shown only when it is non-empty.
     */
    private LinearLayout getTextAnswer(Answer answer) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.answer_text_row, null);
        TextView textDescription = (TextView) layout.findViewById(R.id.textViewDescription);
        textDescription.setText(answer.getDescription());
        EditText editText = (EditText) layout.findViewById(R.id.editTextValue);
        editText.setTag(answer.getId());
        editText.setId(answer.getId());
        if (answer.getValue() != null)
            if (!answer.getValue().isEmpty())
                editText.setText(answer.getValue());
        return layout;
    }

    /**
     * The description label is made visible only when the text is non-empty. A stored value that
     * is not an integer is logged and leaves no button checked.
     */
    private LinearLayout getChoiceAnswer(Answer answer) {
        Integer checked = null;
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.answer_choice_row, null);
        TextView textDescription = (TextView) layout.findViewById(R.id.textViewDescription);
        if (answer.getDescription() != null)
            if (!answer.getDescription().isEmpty()) {
                textDescription.setVisibility(View.VISIBLE);
                textDescription.setText(answer.getDescription());
            }
        RadioGroup radioGroup = (RadioGroup) layout.findViewById(R.id.radioGroupValue);
        radioGroup.setTag(answer.getId());
        if (answer.getValue() != null)
            if (!answer.getValue().isEmpty()) {
                try {
                    checked = Integer.valueOf(answer.getValue());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        // radio button ids are the choice ids shifted by CHOICE_OFFSET
        for (int i = 0; i < answer.getChoices().size(); i++) {
            Choice choice = answer.getChoices().get(i);
            RadioButton button = new RadioButton(getActivity());
            button.setText(choice.getDescription());
            // For example, a choice with id 3 gets view id 50003, and a stored value "3" checks it
            // below.
            button.setId(choice.getId() + CHOICE_OFFSET);
            radioGroup.addView(button);
        }
        if (checked != null)
            radioGroup.check(checked + CHOICE_OFFSET);
        return layout;
    }

    /**
     * A stored "1" turns the switch on and any other integer turns it off. A non-integer value is
     * logged, and the switch keeps its layout default.
     */
    private LinearLayout getBooleanAnswer(Answer answer) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.answer_boolean_row, null);
        TextView textDescription = (TextView) layout.findViewById(R.id.textViewDescription);
        textDescription.setText(answer.getDescription());
        Switch switchValue = (Switch) layout.findViewById(R.id.switchValue);
        switchValue.setTag(answer.getId());
        if (answer.getValue() != null)
            if (!answer.getValue().isEmpty()) {
                try {
                    Integer checked = Integer.valueOf(answer.getValue());
                    // Comparing the boxed Integer with the int literal unboxes it, so this is a
                    // value comparison.
                    switchValue.setChecked(checked == 1);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        return layout;
    }

    /**
     * A stored value is put in the field only if NumberHelper.parse accepts it; otherwise it is
     * logged and the field stays empty.
     */
    private LinearLayout getNumberAnswer(Answer answer) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.answer_number_row, null);
        TextView textDescription = (TextView) layout.findViewById(R.id.textViewDescription);
        textDescription.setText(answer.getDescription());
        EditText editText = (EditText) layout.findViewById(R.id.editTextValue);
        editText.setTag(answer.getId());
        editText.setId(answer.getId());
        if (answer.getValue() != null)
            if (!answer.getValue().isEmpty()) {
                try {
                    NumberHelper.parse(answer.getValue());
                    editText.setText(answer.getValue());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        return layout;
    }

    /**
     * Reuses the number row layout and shows the range in the label, for example "Depth (0 - 10)".
     * The range is enforced only in checkAnswers, and only for mandatory answers.
     */
    private LinearLayout getMinMaxAnswer(Answer answer) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.answer_number_row, null);
        TextView textDescription = (TextView) layout.findViewById(R.id.textViewDescription);
        textDescription.setText(answer.getDescription() + " (" + answer.getMin() + " - " + answer.getMax() + ")");
        EditText editText = (EditText) layout.findViewById(R.id.editTextValue);
        editText.setTag(answer.getId());
        editText.setId(answer.getId());
        if (answer.getValue() != null)
            if (!answer.getValue().isEmpty()) {
                try {
                    NumberHelper.parse(answer.getValue());
                    editText.setText(answer.getValue());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        return layout;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {
        // The "all" switch is the only compound button with this fragment as its listener.
        if (buttonView.getId() == R.id.switchOneAll)
            showHideCheckListItems(isChecked);
    }

    /**
     * Turning the switch on shows every row. Turning it off hides only tagged rows whose item is
     * updated or filled, so rows that were never tagged stay as they are.
     */
    private void showHideCheckListItems(boolean isChecked) {
        for (int i = 0; i < layoutCheckListItems.getChildCount(); i++) {
            View child = layoutCheckListItems.getChildAt(i);
            if (isChecked) {
                showHideCheckListItem(child, View.VISIBLE);
            } else {
                if (child.getTag() != null) {
                    int id = Integer.parseInt(child.getTag().toString());
                    CheckListItem item = findCheckListItemById(id);
                    if ((item != null) && (item.getUpdated() || item.getFilled())) {
                        showHideCheckListItem(child, isChecked ? View.VISIBLE : View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Linear search returning the first item with the id, or null if there is none.
     */
    private CheckListItem findCheckListItemById(int id) {
        for (CheckListItem item : checkListItems) {
            if (item.getId() == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * Linear search over the item's own answers, returning the first match or null.
     */
    private Answer findAnswerById(CheckListItem item, int id) {
        for (Answer answer : item.getAnswers()) {
            if (answer.getId() == id) {
                return answer;
            }
        }
        return null;
    }

    /**
     * Sets OrderDetailFragment.checkListPosition to -1 and shows CheckListFragment in
     * detail_container. The same checkLists list is passed under the key onCreate reads, since
     * TAG_DATA is "checkLists".
     */
    public void popBack() {
        final Fragment fragment = new CheckListFragment();
        final Bundle args = new Bundle();
        OrderDetailFragment.checkListPosition = -1;
        // The list handed on is the same list object whose items and answers this screen has
        // edited.
        args.putSerializable("checkLists", checkLists);
        fragment.setArguments(args);
        getActivity()
                .getFragmentManager()
                .beginTransaction()
                .replace(R.id.detail_container,
                        fragment, fragment.getTag()).commit();
    }

    @Override
    public void onClick(View v) {
        // Only the save-as-photo button is handled here; every other click, which means the back
        // button, goes to popBack.
        if (v.getId() == R.id.buttonSaveAsFoto) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Turning the switch on makes every row visible before capture. It stays on
                    // after the photo is saved.
                    switchAll.setChecked(true);
                    showHideCheckListItems(true);
                    // draw the list once it has been laid out with all items visible
                    switchAll.post(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing is saved while the list has no height.
                            if (layoutCheckListItems.getHeight() > 0) {
                                Bitmap b = Bitmap.createBitmap(
                                        layoutCheckListItems.getWidth(),
                                        layoutCheckListItems.getHeight(),
                                        Bitmap.Config.ARGB_8888);
                                Canvas c = new Canvas(b);
                                Paint background = new Paint();
                                // Painting white first gives the bitmap an opaque background
                                // wherever the views draw nothing.
                                background.setStyle(Paint.Style.FILL); // Make it fill the shape
                                background.setColor(Color.WHITE); // Background color
                                c.drawRect(0, 0, b.getWidth(), b.getHeight(), background);
                                layoutCheckListItems.draw(c);
                                OrderDetailFragment fragment = (OrderDetailFragment) getFragmentManager().
                                        findFragmentByTag("OrderDetailFragment");

                                Photo photo = new Photo();
                                Uri mCapturedImageURI = PhotoHelper.getImageUri(getActivity());
                                byte[] data = PhotoHelper.getBitmapByte(b);
                                // If the image cannot be written, the method returns before a
                                // Photo is created or handed over.
                                try (FileOutputStream fos = new FileOutputStream(mCapturedImageURI.getPath())) {
                                    fos.write(data);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                                photo.setFilePath(mCapturedImageURI.getPath());
                                // The photo is captioned with the checklist's description and
                                // flagged as a checklist photo. It reaches the order only when the
                                // order detail fragment is found.
                                photo.setText(checkLists.get(position).getDescription());
                                photo.setCheckList(true);
                                if (fragment != null) {
                                    fragment.setDataChanged(true);
                                    fragment.addPhoto(photo);
                                }
                            }
                        }
                    });
                }
            });
        } else
            popBack();
    }
}
