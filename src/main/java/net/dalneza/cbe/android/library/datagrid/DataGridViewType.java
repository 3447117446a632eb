/*
 * Lists the four cell widget kinds, each with an integer code used as its JSON form, and maps
 * codes back to constants.
 */
package net.dalneza.cbe.android.library.datagrid;

enum DataGridViewType {
    TextView(1),
    ImageView(2),
    Button(3),
    EditText(4);

    private int _type;
    DataGridViewType(int type){
        _type = type;
    }

    /**
     * Codes 1 to 3 map to their constants, and every other value, 4 included, falls through to
     * EditText; for example both 0 and 9 return EditText.
     */
    public static DataGridViewType valueOf(int val){
        DataGridViewType ret = EditText;

        switch (val){
            case 1:
                ret = TextView;
                break;
            case 2:
                ret = ImageView;
                break;
            case 3:
                ret = Button;
                break;
        }

        return ret;
    }

    public int getValue(){
        return _type;
    }
}
