/*
 * Tracks which numbered hints have not yet been dismissed, as a static list saved in shared
 * preferences as comma-separated ids. getShowHintInfo loads the list lazily or fills it with ids 0
 * to HintCount. setShowHint removes an id and saves the list again.
 */
package com.evvino.lsp;

import com.evvino.R;
import com.evvino.application.App;

import java.util.ArrayList;

public class ShowHintChecker
{
    /**
     * Capacity 21 matches ids 0 to 20 inclusive.
     */
    private static final ArrayList<Integer> hintInfoList = new ArrayList<>(21);
    private static final String CHECK_KEY = "Show_Hint_Checker";
    private static final int HintCount = 20;

    public static final int[] Hint_Rect_Resources = new int[]{
        R.drawable.draw_hint_rect_0,
        R.drawable.draw_hint_rect_1,
        R.drawable.draw_hint_rect_2,
        R.drawable.draw_hint_rect_3,
        R.drawable.draw_hint_rect_4,
        R.drawable.draw_hint_rect_5,
        R.drawable.draw_hint_rect_6,
        R.drawable.draw_hint_rect_1,
        R.drawable.draw_hint_rect_3,
        R.drawable.draw_hint_rect_2,
        R.drawable.draw_hint_rect_7,
        R.drawable.draw_hint_rect_8,
        R.drawable.draw_hint_rect_9,
        R.drawable.draw_hint_rect_10,
        R.drawable.draw_hint_rect_1
    };

    private static void saveShowHintInfo(){
        StringBuilder dataString = new StringBuilder();
        // Ids 0, 3 and 7 are stored as "0,3,7".
        for (int i : hintInfoList){
            if (dataString.length()>0) dataString.append(",");
            dataString.append(i);
        }
        App.writeSharedPreferencesString(CHECK_KEY, dataString.toString());
    }

    /***
     * @param hintType 提示类型
     */
    public static void setShowHint(int hintType)
    {
        for (int i = 0; i < hintInfoList.size(); i++)
        {
            // Unboxing makes this compare values, not Integer references.
            if (hintInfoList.get(i)==hintType)
            {
                hintInfoList.remove(i);
                saveShowHintInfo();
                break;
            }
        }
    }

    public static void reset(){
        hintInfoList.clear();
        // The loop includes HintCount, so 21 ids from 0 to 20 are added.
        for (int i=0; i<= HintCount; i++){
            hintInfoList.add(i);
        }
        saveShowHintInfo();
    }

    public static ArrayList<Integer> getShowHintInfo()
    {
        // Loads only while the in-memory list is empty; later calls return what is already held.
        if (hintInfoList.size() <= 0)
        {
            String s = App.readSharedPreferencesString(CHECK_KEY);
            if (s.length()<=0) {
                reset();//第一次打开应用, 初始化
            }else{
                for (String val : s.split(","))
                {
                    try{
                        // Pieces that fail to parse are skipped.
                        hintInfoList.add(Integer.valueOf(val));
                    }catch (Exception ex){

                    }
                }
                // The last stored id must be at least HintCount: "3,7" resets to the full list,
                // while "3,20" is kept.
                int size = hintInfoList.get(hintInfoList.size()-1);
                if (size < HintCount){
                    reset();
                }
            }
        }
        // Returns the shared static list itself, so changes made by callers affect every later
        // call.
        return hintInfoList;
    }
}
