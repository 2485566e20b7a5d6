/*
 * Lets the user pick an Area by walking its hyphen-separated Label one segment at a time, with one
 * Spinner per level placed side by side. The constructor builds a tree of TreeElements from all
 * labels, with each level sorted. Each spinner has its own SpinnerInteractionListener. When an
 * item is chosen, the listener removes the spinners to its right. It then adds a spinner for the
 * chosen node's children or, at a leaf, finds the Area whose label equals the built-up path and
 * reports it to the handler. setSelectedArea drives the same chain from code by passing the
 * label's segments from each listener to the next.
 */
package com.lorrevo.gotolightsetup.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.lorrevo.gotolightsetup.model.Area;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MultipleDropDownsView extends FlowLayout {

    public interface IAreaHandler{
        void OnAreaSelected(Area area);
    }

    /**
     * Receives the Area chosen at a leaf; when it is null, selections are not reported.
     */
    private IAreaHandler m_areaHanlder = null;
    private TreeElement m_root = new  TreeElement();
    private Area[] m_areas = null;
    private Spinner m_rootSpinner = null;

    public MultipleDropDownsView(Context context, Area[] areas, IAreaHandler areaHandler) {
        super(context);

        m_areas = areas;
        m_areaHanlder = areaHandler;
        // With no areas, no spinner is created and the view stays empty.
        if(m_areas.length == 0)return;
        extractValues(m_areas);

        m_rootSpinner = new Spinner(context);
        m_rootSpinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.WRAP_CONTENT));
        m_rootSpinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, m_root.Children));

        SpinnerInteractionListener listener = new SpinnerInteractionListener(m_rootSpinner, m_root, "");
        m_rootSpinner.setOnItemSelectedListener(listener);
        m_rootSpinner.setOnTouchListener(listener);

        addView(m_rootSpinner);
    }

    private void extractValues(Area[] areas){
        for(Area a : areas){
            // For example, labels "A-1" and "A-2" give the tokens ["A","1"] and ["A","2"]. These
            // share one node "A" with the children "1" and "2".
            String[] tokens = a.Label.split("-");
            addToTree(m_root.Children, new ArrayList<String>(Arrays.asList (tokens)));
        }
    }

    /**
     * Takes tokens from the front of the list and removes the first one at each level. It either
     * descends into the existing child with that label or creates a new child, then recurses until
     * the list is empty. The list passed in is emptied. A label already in the tree adds no nodes.
     */
    private void addToTree(List<TreeElement> operationalTree, List<String> tokens){
        if(tokens.size() == 0)return;

        boolean addNewElement = true;
        for(TreeElement e : operationalTree){
            if(e.Label.equals(tokens.get(0))){
                tokens.remove(0);
                addToTree(e.Children, tokens);
                addNewElement = false;
                break;
            }
        }
        if(addNewElement){
            TreeElement newE = new TreeElement();
            operationalTree.add(newE);
            newE.Label = tokens.get(0);
            tokens.remove(0);
            addToTree(newE.Children, tokens);
        }
        // Each level is re-sorted by Label using String.compareTo after an insert. Spinner order
        // is therefore alphabetical whatever the order of the areas, and getIndexOfChild returns
        // the same index the spinner uses.
        Collections.sort(operationalTree);
    }

    private void removeSiblings(View view){
        int position = indexOfChild(view);
        // Keeps the given spinner and every view before it, and removes all later children. The
        // deeper levels of an earlier choice therefore disappear before new ones are added.
        if(getChildCount() > (position + 1)) removeViews(position + 1, getChildCount() - (position + 1));
    }

    public void setSelectedArea(Area area){
        // Uses the root spinner's listener, which exists only when the view was built with at
        // least one area.
        List<String> tokens = new ArrayList<>(Arrays.asList(area.Label.split("-")));
        ((SpinnerInteractionListener)m_rootSpinner.getOnItemSelectedListener()).selectElements(tokens);
    }

    private class TreeElement implements Comparable<TreeElement>{
        public String Label;
        public List<TreeElement> Children = new ArrayList<>();

        public int compareTo(TreeElement o) {
            return Label.compareTo(o.Label);
        }

        @Override
        public String toString(){
            return Label;
        }

        /**
         * Finds a child by exact label with a linear search and returns -1 when none matches.
         */
        private int getIndexOfChild(String label){
            int index = 0;
            for(TreeElement e : Children){
                if(e.Label.equals(label)) return index;
                index++;
            }
            return -1;
        }
    }

    public class SpinnerInteractionListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener {

        private Spinner m_spinner = null;
        private TreeElement m_element = null;
        /**
         * Label prefix for this level, empty at the root and ending in "-" below it; under "A" it
         * is "A-".
         */
        private String m_path;
        /**
         * Set by a touch, so the next onItemSelected can tell a user's pick from one made by code
         * or by the spinner's initial selection.
         */
        private boolean userSelect = false;
        /**
         * The remaining label segments from setSelectedArea, starting with this level's segment;
         * they are forwarded to the child spinner.
         */
        private List<String> m_selectionElements = null;

        public SpinnerInteractionListener(Spinner s, TreeElement element, String path){
            m_spinner = s;
            m_element = element;
            m_path = path;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            userSelect = true;
            // Returning false lets the spinner handle the touch as usual.
            return false;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            boolean localUserSelect = userSelect;
            userSelect = false;
            // A user's pick starts an empty path, so the tokens of an earlier setSelectedArea call
            // do not carry into the new child spinners. A selection not made by the user keeps the
            // stored tokens.
            if(localUserSelect) m_selectionElements = new ArrayList<>();
            // The position indexes Children directly, because this spinner's adapter was built on
            // that same list.
            updateSelectedElement(m_element.Children.get(position));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

        public void selectElements(List<String> tokens){
            if(tokens.size() == 0) return;
            m_selectionElements = tokens;
            int index = m_element.getIndexOfChild(tokens.get(0));
            // A segment missing at this level does nothing, and any deeper spinners stay as they
            // were.
            if(index >= 0) {
                m_spinner.setSelection(index);
                updateSelectedElement(m_element.Children.get(index));
            }
        }

        private void updateSelectedElement(TreeElement element){
            removeSiblings(m_spinner);
            // A node with no children ends the label. The full label is the path prefix plus this
            // label, for example "A-" + "2" = "A-2", and it is matched against the original areas.
            if(element.Children.size() <= 0){
                //End of tree. Notify selection
                String areaPath = m_path + element.Label;
                Area selectedArea = null;
                for(Area a : m_areas){
                    if(a.Label.equals(areaPath)){
                        selectedArea = a;
                        break;
                    }
                }
                if(selectedArea != null && m_areaHanlder != null)m_areaHanlder.OnAreaSelected(selectedArea);
                return;
            }
            //Create spinner
            Spinner spinner = new Spinner(getContext());
            spinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,  LinearLayout.LayoutParams.WRAP_CONTENT));
            spinner.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, element.Children));
            // The child's prefix adds this label and a hyphen, so under "A" the child prefix is
            // "A-".
            SpinnerInteractionListener listener = new SpinnerInteractionListener(spinner, element, m_path + element.Label + "-");
            spinner.setOnItemSelectedListener(listener);
            spinner.setOnTouchListener(listener);
            addView(spinner);
            // Passes on the stored tokens without the first one, which belongs to this level, so
            // the new spinner selects the next segment. For example, ["A","2"] becomes ["2"].
            if(m_selectionElements != null && m_selectionElements.size() > 0){
                List<String> childTokens = new ArrayList<>(m_selectionElements);
                childTokens.remove(0);
                listener.selectElements(childTokens);
            }
        }
    }
}
