/*
 * Keeps a view position in 8-bit fixed point that eases toward an Actor on each follow() call. It
 * leads ahead of the way the Actor faces and looks further down while it falls. setTarget chooses
 * the Actor and can snap to it first.
 */
package Game;

public final class Camera 
{
	private Actor target = null;

    // 位置坐标（定点数，左移8位）
    public int posX;
    public int posY;

    // 中心点坐标
    public int centerX;
    public int centerY;

    // 平滑移动参数
    public int smoothShift = 2;

    // 目标前方偏移量
    public int maxOffset;

    // 构造函数
    public Camera(int screenWidth, int screenHeight) {
        this.centerX = screenWidth >> 1;
        this.centerY = screenHeight >> 1;
        // 7680 in fixed point is 30 pixels ahead of the target.
        this.maxOffset = 7680;
        setPosition(centerX, centerY);
    }

    // 设置位置
    public final void setPosition(int x, int y) {
    	posX = x << 8;
    	posY = y << 8;
    }

    // 设置目标角色
    public final void setTarget(Actor target, boolean immediate) {
        this.target = target;
        if (this.target == null || !immediate) return;
        // Shifting down and back up drops the target's low 8 fractional bits when snapping.
        setPosition(this.target.x >> 8, this.target.y >> 8);
    }

    // 跟随目标角色
    public final void follow() {
        if (target == null) return;

        // 水平翻转时偏移方向相反
        int targetX = target.x + ((target.flags & 1) != 0 ? -maxOffset : maxOffset);
        int targetY = target.y;

        if (target.velocityY > 0) {
            targetY += target.velocityY << 2;
        }

        // With smoothShift 2 this moves a quarter of the remaining gap per call: a gap of 4000
        // adds 1000.
        posX += (targetX - posX) >> smoothShift;
        posY += (targetY - posY) >> 2;
    }
}
