package unnamed;

public interface Drawable {

    /**
     * Soft-key texts by index; Painter.setSoftKeys(left, right) shows two of them. 0 and 1 are
     * the blank left and right keys.
     */
    String[] labels = { " ", " ", "是", "否", "選單", "返回", "確認", "回信", "網站", "取消", "結束", "重試", "關閉", "跳過", "儲存",
            "下一頁", "上一頁", "說明", "設定" };

    /**
     * Command priorities, one for each label.
     */
    int[] commandPriorities = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
}
