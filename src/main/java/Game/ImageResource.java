/*
 * Holds a fixed table of image-id and frame-table-id pairs indexed by slot, where a null slot has
 * no resource. Each entry loads its image and frame table on demand and drops both on unload.
 * createDrawable hands the current pair to a new Drawable, so load must come first for it to hold
 * data. The pair (137, 115) appears in two separate entries, and each one loads its own copy.
 */
package Game;

import javax.microedition.lcdui.Image;

// 定义图像资源结构体
public final class ImageResource 
{
    // 图像资源表（图像编号, 帧表编号）
    public static final ImageResource[] TABLE =
    {
        null, null, null, null, 
        null, null, null, null, 
        null, null, null, null, 
        null, null, null, null, 
        null, null, null, null, 
        null, null, new ImageResource(130, 108), 
        new ImageResource(131, 109), null, 
        null, null, new ImageResource(132, 110), 
        new ImageResource(133, 111), new ImageResource(134, 112), new ImageResource(135, 113), 
        new ImageResource(136, 114), new ImageResource(137, 115), new ImageResource(138, 116), 
        null, null, 
        null, null, 
        null, null, 
        new ImageResource(139, 117), new ImageResource(141, 119), new ImageResource(140, 118), 
        null, null, 
        new ImageResource(148, 122), new ImageResource(147, 123), new ImageResource(151, 124), 
        new ImageResource(152, 125), new ImageResource(153, 126), new ImageResource(154, 127), 
        new ImageResource(155, 128), new ImageResource(137, 115), new ImageResource(142, 120), 
        new ImageResource(146, 121)
    };

    /**
     * Counts every slot, null ones included, so loops over TABLE must skip nulls.
     */
    public static final int COUNT = TABLE.length;

    // 帧表数据
    public int[] table;

    public final int imageId;
    public final int tableId;
    public Image image;

    private ImageResource(int imageId, int tableId) {
        this.imageId = imageId;
        this.tableId = tableId;
    }

    // 加载图像
    public final void load() {
        // Only image is checked, so repeated calls do nothing until unload clears it.
        if (image != null) return;
        image = GameScreen.loadImage(imageId);
        table = Drawable.loadTable(tableId);
    }

    // 卸载图像
    public final void unload() {
        image = null;
        table = null;
    }

    // 创建可绘制对象
    public final Drawable createDrawable() {
        // Before load or after unload, both arguments are null.
        return new Drawable(image, table);
    }
}
