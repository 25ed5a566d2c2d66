/*
 * Shows the settings group names as a list, and each selection opens a form that the constructor
 * built from Defaults.settingsGroups with one choice item per recognised setting key. Changing an
 * item adds the apply command. Applying writes each choice back through owner.setSetting and asks
 * the owner to save and redraw at a level held in redrawState. A null key becomes an information
 * text plus a command that deletes the stored data and quits. selectedIndex links the list choice
 * to the form used by itemStateChanged and applySettings, and it starts at 0.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;

/**
 * Builds one form per settings group from settingsGroups[i], which holds {labels, setting keys}.
 */
class PrefsMenu implements CommandListener, ItemStateListener {
    /**
     * Values offered for the SQUARE_SIZE key.
     */
    private static final String[] squareSizes = { "12","13","14","15","16","17","18","19","20" };
    private CrozzWord owner;
    private Command removeAllCommand = null;
    List list;
    private Form[] forms;
    private int selectedIndex;
    /**
     * Minus one means no redraw level has been chosen yet; applySettings sets 5 or 6.
     */
    private byte redrawState = -1;

    PrefsMenu(CrozzWord owner, String listTitle) {
        this.owner = owner;

        list = owner.createList(this, "Prefs", Defaults.settingsGroupNames);
        String[] groupNames = Defaults.settingsGroupNames;
        int groupCount = groupNames.length;
        forms = new Form[groupCount];
        String[][][] groups = Defaults.settingsGroups;
        // The tests run in order, so a key ending in COLOR gets colour names even if it also
        // starts with SKIP. A key that matches no test appends no item. applySettings reads item j
        // for key j, so positions line up only while each key adds exactly one item or text.
        for (int i=0; i<groupCount; i++) {
            Form form = forms[i] = 
                owner.createForm(null, this, this, groupNames[i]);
            String[] fieldNames = groups[i][0];
            String[] fieldValues = groups[i][1];			
            for (int j=0; j<fieldValues.length; j++) {
                Item item = null;
                String name=null, value=null;
                String[] fields = null;
                name = fieldNames[j];
                value = fieldValues[j];					
                // A null key marks the RemoveAll entry. removeAllCommand keeps only the last one
                // created.
                if (value==null) { // RemoveAll command
                    form.append(name); // info text
                    removeAllCommand = new Command(groupNames[i], 
                            Command.OK, 1);
                    form.addCommand(removeAllCommand);
                }					
                else {
                    if (value.endsWith("COLOR")) { 
                        fields = Defaults.colorNames;
                    } else if (value.endsWith("FONT_NAME")) { 
                        fields = Defaults.fontNames;
                    } else if (value.endsWith("FONT_SIZE")) { 
                        fields = Defaults.fontSizes;
                    } else if (value.startsWith("SKIP")) { 
                        fields = Defaults.yesNo;
                    } else if (value.endsWith("ALIGN")) { 
                        fields = Defaults.alignments;
                    } else if (value.equals("SQUARE_SIZE")) { 
                        fields = squareSizes;
                    } else if (value.equals("KBDCLUES")) { 
                        fields = Defaults.kbdModes;
                    } 
                    if (fields!=null) { // choice list
                        item = owner.createChoice(name, fields, value); 
                        form.append(item);
                    }
                }
            }
        }
    }
    
    /**
     * Back and help go to the owner. A list selection records selectedIndex and then shows that
     * group's form. The apply command is checked before the list, so it always applies the form
     * chosen last.
     */
    public void commandAction(Command c, Displayable d) {
        if (c==owner.backCommand || c==owner.helpCommand) {
            owner.commandAction(c, d);
        } else if (c==owner.applyCommand) {
            applySettings();
        } else if (c==removeAllCommand) { 
            // RemoveAll clears the stored data, clears the settings and then exits.
            PrefsStore.deleteStore("Prefs", false);
            PrefsStore.deleteStore("Saved", true);
            PrefsStore.deleteStore("Cat", true);
            owner.setSetting(null,null);
            owner.quit();
        } else if (d==list) {
            owner.show(d, forms[selectedIndex=list.getSelectedIndex()]);
        }				
    }

    public void itemStateChanged(Item item) { 
        // Runs on every change, but adding a command that the screen already has does not add it
        // again.
        forms[selectedIndex].addCommand(owner.applyCommand);
    }
    
    /**
     * Walks the selected group's keys by position and writes only Choice items. A redraw level is
     * chosen only when setSetting returns true. Example: changing a COLOR key sets useCanvas, so a
     * first apply passes 6; changing SQUARE_SIZE passes 5. saveSettingsAndRedraw is called even
     * when nothing changed, with -1 if no level was ever set.
     */
    void applySettings() {
        Form form = forms[selectedIndex];
        String[] values = Defaults.settingsGroups[selectedIndex][1];
        boolean useCanvas = false;
        for (int j=0; j<values.length; j++) {
            Item item=null;
            if ((item=form.get(j)) instanceof Choice) {
                Choice choice = (Choice)item;
                String field = values[j];
                if (owner.setSetting(field,
                        choice.getString(choice.getSelectedIndex()))) { 
                    // Square, general font and keyboard changes set 5. Any other change except
                    // SKIP settings asks for 6, but only while redrawState is still -1. The field
                    // is never reset, so a 5 lasts across later applies.
                    if (field.startsWith("SQUARE_") 
                        || field.startsWith("GEN_FONT_")
                        || field.equals("KBDCLUES"))
                        redrawState = 5;
                    else if (!field.startsWith("SKIP")) useCanvas = true;
                }
            }
        }
        if (useCanvas && redrawState==-1) {
            redrawState = 6;
        }
        owner.saveSettingsAndRedraw(redrawState, false);
    }
}
