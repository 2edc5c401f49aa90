/*
 * Holds one mutable game object: an 8.8 fixed-point position and velocity, a sprite and an integer
 * state, with the numeric type choosing which entry handler setState runs and which per-frame
 * handler update runs. Actors sit in the sentinel-headed doubly linked list that starts at
 * LevelScene.objectList; handlers add helper actors with insertAfter/insertBefore and take actors
 * out with unlink. The owner and child links tie actors together, for example a runner to its
 * timing window or to the actor it launches, and alignChild keeps a child attached after every
 * move. Handlers share progress through LevelScene.stats, LevelScene.frameCount, the camera and
 * GameScreen input and message boxes. Each frame, update ticks the cooldown, runs the type handler
 * and then adds velocity, and render then draws with the camera offsets.
 */
package Game;

import javax.microedition.lcdui.Graphics;

public final class Actor {

    // Slope ratio thresholds (|vy| * 100 / vx) used by computeTilt
    private static final int[] THRESHOLDS = {0, 18, 36, 58, 84, 119, 173, 275, 567};
    // --- Sprite and animation ---
    public Drawable sprite;

    // --- Type identification ---
    public byte type;          // Actor type constant
    /**
     * Normally changed through setState, which also runs the type's entry code; many types start
     * at -1 and chain straight on to 1. Assigning the field directly skips that entry code, as
     * updateJavelinThrower does for state 2.
     */
    public int state;          // Current state (type-specific behavior enum)
    /**
     * Bits read in this class: 0x01 mirrors the sprite and bounding box, 0x04 makes update return
     * right after the cooldown tick, 0x08 hides the actor in render, and 0x80 marks the
     * player-controlled actor in damage and the Actor 45 handlers. Several entries set 0x02, which
     * is not read here.
     */
    public int flags;          // Behavior flags (bitfield)

    // --- Physics (x, y in 8.8 fixed-point, velocity in subpixels/frame) ---
    public int x, y;           // Position
    /**
     * 256 units are one pixel, so 1152 moves 4.5 pixels per frame; update adds both components
     * after the type handler, so a velocity set by a handler moves the actor in the same frame.
     */
    public int velocityX, velocityY;   // Velocity

    // --- Timers and counters ---
    public int cooldown;       // Generic countdown timer

    // --- General-purpose state fields (meaning varies by actor type) ---
    public int startX;         // Spawn/origin position
    public int startY;
    public int baseSpeed;      // Base speed for movement computation
    public int score;          // Score / distance traveled
    public int counter;        // General counter
    public int angle;          // Launch angle in degrees
    public int health;         // Hit points
    public int phase;
    public byte[] payload;

    /**
     * Has two layouts: on an Actor26 group it is {min lifetime, max lifetime, particle count} from
     * createPoints; on an Actor25 particle it is {moving x, fixed x, moving y, fixed y}, the two
     * ends of the line render draws.
     */
    public int[] points;
    // --- Linked list (sentinel-based doubly-linked list) ---
    public Actor next = null;  // Next actor in render/update order
    public Actor prev = null;  // Previous actor in render/update order
    /**
     * Actor kept at a fixed offset from this one by alignChild after every update; setting it to
     * null releases the child so it then moves only by its own velocity.
     */
    public Actor child = null; // Associated helper actor
    /**
     * Meaning depends on the type: the launching actor for Actor23, the particle group for a
     * particle, the next rival in the chain for Actor 45, or the timing window for a runner during
     * its run-up.
     */
    public Actor owner = null; // Parent/owner actor

    /**
     * Construct an Actor instance from an ImageResource table entry.
     *
     * @param typeId ImageResource.TABLE index; ignored when out of range
     */
    public Actor(int typeId) {
        // An out-of-range id leaves type 0 and no sprite, so render's default case draws nothing
        // and isOnScreen reports the actor as visible.
        if (typeId < 0 || typeId >= ImageResource.COUNT) {
            return;
        }
        type = (byte) typeId;
        // Table entries may be null; such actors keep a null sprite, which collidesAt treats as
        // never colliding.
        if (ImageResource.TABLE[type] != null) {
            sprite = ImageResource.TABLE[type].createDrawable();
            sprite.setFrame(0);
        }

        cooldown = 0;
    }

    /**
     * Remove this actor from its linked list.
     */
    private void unlink() {
        // Rewires both neighbours to bypass this actor, which must currently be linked; this
        // actor's own next and prev are left as they were.
        next.prev = prev;
        prev.next = next;
    }

    /**
     * Insert an actor immediately after this actor in the rendering list.
     */
    public final void insertAfter(Actor a) {
        // Only acts when this actor is linked (next not null); otherwise a is not inserted at all.
        // a's links are set first so the two neighbour updates can reach the old next through
        // a.next and this actor through a.prev.
        if (next != null) {
            a.next = next;
            a.prev = this;
            a.next.prev = a;
            a.prev.next = a;
        }

    }

    /**
     * Mirror of insertAfter: a goes between prev and this actor, and nothing happens when this
     * actor has no prev.
     */
    public final void insertBefore(Actor a) {
        if (prev != null) {
            a.next = this;
            a.prev = prev;
            a.next.prev = a;
            a.prev.next = a;
        }
    }

    /**
     * Sync child position to parent position.
     */
    private void alignChild() {
        if (child == null) {
            return;
        }
        // sprite.x and sprite.y act as attachment offsets in pixels: the child is placed so that
        // its offset point lands on the parent's. Example: parent at pixel 100 with offset 12 and
        // child offset 4 put the child at 108; with the parent flipped the horizontal offsets are
        // mirrored, giving 92.
        if ((flags & 0x01) == 0) // Normal direction
        {
            child.x = x + (sprite.x << 8) - (child.sprite.x << 8);
        } else // Flipped
        {
            child.x = x - (sprite.x << 8) + (child.sprite.x << 8);
        }
        // The vertical offset is never mirrored because flag 0x01 only flips horizontally.
        child.y = y + (sprite.y << 8) - (child.sprite.y << 8);
    }

    /**
     * Set position from pixel coordinates: x = (pixelX << 8), y = (pixelY << 8).
     */
    public final void setPosition(int pixelX, int pixelY) {
        // The start coordinates are set as well, so actors that measure from startX/startY count
        // from this spawn point; enterPostState relies on this to skip the first pass.
        startX = x = pixelX << 8;
        startY = y = pixelY << 8;
    }

    // =========================================================================
    // Static utilities
    // =========================================================================
    /**
     * Gradually move value toward target by step, clamping to target.
     */
    private static int moveToward(int value, int target, int step) {
        // Steps toward target without crossing it, so the value settles exactly on target.
        // Example: 1000 toward 1536 by 96 gives 1096, while 1500 gives 1536 rather than 1596. A
        // step of 0 leaves the value unchanged.
        if (value > target) {
            value -= step;
            if (value < target) {
                value = target;
            }
        } else if (value < target) {
            value += step;
            if (value > target) {
                value = target;
            }
        }
        return value;
    }

    /**
     * Returns min when value is below min, otherwise max when value is above max, otherwise value.
     */
    private static int clamp(int value, int min, int max) {
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }
        return value;
    }

    /**
     * Test AABB collision with another actor.
     */
    private boolean collidesWith(Actor other) {
        // Uses the current positions of both actors.
        return collidesAt(other, x, y);
    }

    /**
     * Test AABB collision at specific position.
     */
    private boolean collidesAt(Actor other, int testX, int testY) {
        // An actor without a sprite never collides.
        if (sprite == null || other.sprite == null) {
            return false;
        }

        // Convert fixed-point to pixels
        int bLeft, bRight, bTop, bBottom;
        // A back-facing box is the forward box mirrored around the actor's pixel x. Example:
        // bounds -5..10 at pixel 100 cover 95..110 facing forward and 91..106 when flipped.
        if ((flags & 0x01) != 0) // Back-facing
        {
            bLeft = (testX >> 8) - sprite.getBoundRight() + 1;
            bRight = (testX >> 8) - sprite.getBoundLeft() + 1;
        } else {
            bLeft = (testX >> 8) + sprite.getBoundLeft();
            bRight = (testX >> 8) + sprite.getBoundRight();
        }
        bTop = (testY >> 8) + sprite.getBoundTop();
        bBottom = (testY >> 8) + sprite.getBoundBottom();

        int oLeft, oRight, oTop, oBottom;
        // The other actor's box is built the same way but always from its current position, never
        // from testX/testY.
        if ((other.flags & 0x01) != 0) {
            oLeft = (other.x >> 8) - other.sprite.getBoundRight() + 1;
            oRight = (other.x >> 8) - other.sprite.getBoundLeft() + 1;
        } else {
            oLeft = (other.x >> 8) + other.sprite.getBoundLeft();
            oRight = (other.x >> 8) + other.sprite.getBoundRight();
        }
        oTop = (other.y >> 8) + other.sprite.getBoundTop();
        oBottom = (other.y >> 8) + other.sprite.getBoundBottom();

        // Empty or inverted boxes never collide, even when they lie inside the other box.
        if (bRight <= bLeft || bBottom <= bTop || oRight <= oLeft || oBottom <= oTop) {
            return false;
        }

        // Edges are inclusive, so boxes that only share one pixel column or row count as
        // colliding.
        return bLeft <= oRight && bRight >= oLeft && bTop <= oBottom && bBottom >= oTop;
    }

    /**
     * Check if actor overlaps the visible screen bounds.
     */
    public final boolean isOnScreen() {
        // Actors without a sprite count as visible.
        if (sprite == null) {
            return true;
        }

        // Actor31 number displays always count as visible.
        if (type == 31) {
            return true; // Actor31 always renders
        }

        int screenLeft, screenRight, screenTop, screenBottom;
        if ((flags & 0x01) != 0) // Back-facing
        {
            // World pixels become screen pixels by subtracting the camera position and adding the
            // view offset; for a flipped actor the box extends left from the mirrored edge.
            screenRight = (x >> 8) - sprite.boxLeft - LevelScene.cameraX + LevelScene.offsetX;
            screenLeft = screenRight - sprite.width - 1;
        } else {
            screenLeft = (x >> 8) + sprite.boxLeft - LevelScene.cameraX + LevelScene.offsetX;
            screenRight = screenLeft + sprite.width - 1;
        }
        screenTop = (y >> 8) + sprite.boxTop - LevelScene.cameraY + LevelScene.offsetY;
        screenBottom = screenTop + sprite.height - 1;

        // True when the box overlaps the view rectangle from offsetX to offsetX + screenWidth - 1
        // and from offsetY to offsetY + screenHeight - 1 by at least one pixel.
        return screenRight >= LevelScene.offsetX && screenLeft <= LevelScene.offsetX + LevelScene.screenWidth - 1
                && screenBottom >= LevelScene.offsetY && screenTop <= LevelScene.offsetY + LevelScene.screenHeight - 1;
    }

    /**
     * Set actor state and run the type-specific state entry.
     *
     * @param newState The new state value
     */
    public final void setState(int newState) {
        // The state is stored before the entry handler runs, so handlers read the new value and
        // may call setState again to chain, for example -1 straight to 1. Types without a case,
        // such as 27, 28 and 31, only store the value.
        state = newState;

        // Type-specific initialization
        switch (type) {
            case 22:
                updateSpawnChild();
                break;
            case 23:
                updateLaunch();
                break;
            case 24:
                updateFollow();
                break;
            case 25:
                updateLine();
                break;
            case 26:
                updateGroup();
                break;
            case 27:
            case 28:
                break;
            case 29:
                enterTimingWindowState();
                break;
            case 30:
                enterTimingMarkerState();
                break;
            case 31:
                break;
            case 32:
                enterJumperState();
                break;
            case 33:
                enterJudgeState();
                break;
            case 40:
                updateThrow();
                break;
            case 41:
                updateFling();
                break;
            case 42:
                updateAnchor();
                break;
            case 45:
                updateStep();
                break;
            case 46:
                updatePickup();
                break;
            case 47:
                enterTargetThrowerState();
                break;
            case 48:
                updateSteer();
                break;
            case 49:
                updateChase();
                break;
            case 50:
                enterTargetState();
                break;
            case 51:
                updateApproach();
                break;
            case 52:
                enterRunnerState();
                break;
            case 53:
                updateWait();
                break;
            case 54:
                enterPostState();
                break;
            default:
                break;
        }
    }

    /**
     * State machine tick. Called each frame to process timers and state transitions.
     */
    public final void update() {
        // Update common timer
        if (cooldown > 0) {
            // Counted down even for frozen actors, so invulnerability and other cooldown timers
            // still expire while flag 0x04 is set.
            cooldown--;
        }

        // Check flag 0x4 for frozen state
        if ((flags & 0x04) != 0) {
            // Frozen actors also skip the velocity step and child alignment below.
            return; // Skip update when frozen
        }

        // Type-specific state machine
        switch (type) {
            case 22:
                updateJavelinThrower();
                break;
            case 23:
                updateJavelin();
                break;
            case 24:
                updateTrack();
                break;
            case 25:
                updateBoundPoints();
                break;
            case 28:
                updateWatch();
                break;
            case 29:
                updateTimingWindow();
                break;
            case 30:
                break;
            case 31:
                updateDrift();
                break;
            case 32:
                updateJumper();
                break;
            case 33:
                updateJudge();
                break;
            case 40:
                updateStrike();
                break;
            case 41:
                updateSlide();
                break;
            case 42:
                updateLock();
                break;
            case 45:
                updateStride();
                break;
            case 46:
                updateSeek();
                break;
            case 47:
                updateAim();
                break;
            case 48:
                updateDrive();
                break;
            case 49:
                updateReel();
                break;
            case 50:
                updateWander();
                break;
            case 51:
                updateContact();
                break;
            case 52:
                updateRunner();
                break;
            case 53:
                updateRun();
                break;
            case 54:
                updatePost();
                break;
            default:
                // Types without a handler only animate.
                if (sprite != null) {
                    sprite.advance();
                }
                break;
        }

        // Apply velocity every frame
        x += velocityX;
        // Position advances after the handler, so velocity set by the handler this frame takes
        // effect at once.
        y += velocityY;

        // Sync child position to parent (if child exists)
        alignChild();
    }

    /**
     * Render the actor to a Graphics context.
     *
     * @param g The Graphics context to render into
     */
    public final void render(Graphics g) {
        // Special rendering for moving actors with score display
        if ((type == 23 || type == 41) && state == 1
                || type == 32 && state == 4) {
            // Draw score HUD box
            int dH = GameScreen.lineHeight;
            // Score box for an actor in flight (Actor23 or Actor41 in state 1, Actor32 in state
            // 4); it is drawn before the hidden and on-screen checks, so it stays visible while
            // the actor is off screen. Shift binds looser than minus, so dX is (screenWidth - 65)
            // / 2, centering the 65-pixel box.
            int dW = 65;
            int dX = GameScreen.screenWidth - dW >> 1;
            int dY = GameScreen.screenHeight - dH - 7;

            g.setColor(0x291615);
            g.fillRect(dX, dY, dW, dH);
            g.setColor(0xFFFFFF);
            g.drawRect(dX, dY, dW, dH);

            // Draw score text
            String scoreText = GameScreen.formatDecimal(score);
            // The text is centered with its measured width the same way as the box.
            int stringLen = GameScreen.measureText(scoreText);
            GameScreen.drawText(g, scoreText,
                    GameScreen.screenWidth - stringLen >> 1,
                    dY + (GameScreen.lineHeight - 1));
        }

        // Skip hidden actors
        if ((flags & 0x08) != 0 || !isOnScreen()) {
            // Hidden (0x08) or off-screen actors draw nothing beyond the score box above.
            return;
        }

        // Flicker effect (invulnerability)
        if ((cooldown & 1) != 0) {
            // Odd cooldown values skip drawing, so an actor blinks every other frame until its
            // cooldown reaches 0; damage sets 20.
            return;
        }

        // Special rendering for specific actor types
        switch (type) {
            default:
                // Standard rendering - draw sprite at position
                if (sprite != null) {
                    // Flip mode 2 is used for back-facing actors and 0 otherwise, matching flag
                    // 0x01.
                    sprite.flip = ((flags & 0x01) != 0) ? 2 : 0;
                    sprite.draw(g,
                            (x >> 8) - LevelScene.cameraX + LevelScene.offsetX,
                            (y >> 8) - LevelScene.cameraY + LevelScene.offsetY);
                }
                break;

            // Actor31 draws its score as digits instead of a single sprite frame.
            case 31:
                drawScore(g);
                break;

            case 36:
                // Actor36: Draw connecting line to owner, then draw sprite
                g.setColor(0x5A8CB5);
                // Two lines join the sprite's attachment point to the owner's position, the second
                // in another colour and shifted by one pixel; owner must be set for this type.
                g.drawLine(
                        (x >> 8) - LevelScene.cameraX + LevelScene.offsetX + sprite.x,
                        (y >> 8) - LevelScene.cameraY + LevelScene.offsetY + sprite.y,
                        (owner.x >> 8) - LevelScene.cameraX + LevelScene.offsetX,
                        (owner.y >> 8) - LevelScene.cameraY + LevelScene.offsetY);
                g.setColor(0x636B84);
                g.drawLine(
                        (x >> 8) - LevelScene.cameraX + LevelScene.offsetX + sprite.x + 1,
                        (y >> 8) - LevelScene.cameraY + LevelScene.offsetY + sprite.y + 1,
                        (owner.x >> 8) - LevelScene.cameraX + LevelScene.offsetX + 1,
                        (owner.y >> 8) - LevelScene.cameraY + LevelScene.offsetY);
                sprite.draw(g,
                        (x >> 8) - LevelScene.cameraX + LevelScene.offsetX,
                        (y >> 8) - LevelScene.cameraY + LevelScene.offsetY);
                break;

            case 35:
                // Actor35: Draw health bar (state 2), then sprite
                g.setColor(0xFFFFFF);
                // Bar origin is the actor's pixel x, moved left by the body width when facing
                // forward, and half the body height below its pixel y.
                int hX = (x >> 8) - LevelScene.cameraX + LevelScene.offsetX;
                int hY = (y >> 8) - LevelScene.cameraY + LevelScene.offsetY
                        + (sprite.bodyHeight >> 1);

                if ((flags & 0x01) == 0) {
                    hX -= sprite.bodyWidth;
                }

                // The bar only shows in state 2.
                if (state == 2) {
                    g.fillRect(hX, hY, sprite.bodyWidth, 3);
                    g.setColor(0x000000);
                    g.drawRect(hX, hY, sprite.bodyWidth, 3);

                    // health is read as a percentage of the inner width. Example: bodyWidth 21 and
                    // health 50 give 50 * 20 / 100 = 10 pixels.
                    int barWidth = health * (sprite.bodyWidth - 1) / 100;

                    g.setColor(0xFF0000);
                    g.fillRect(hX + 1, hY + 1, barWidth, 2);
                }

                // Actor35 reaches this point whether or not the bar was drawn, so its sprite is
                // drawn in every state.
                sprite.flip = ((flags & 0x01) != 0) ? 2 : 0;

                sprite.draw(g,
                        (x >> 8) - LevelScene.cameraX + LevelScene.offsetX,
                        (y >> 8) - LevelScene.cameraY + LevelScene.offsetY);
                break;

            case 33:
                // Actor33: Draw line from startPos to actor position, then actor image
                g.setColor(0xFF0000);
                // Red line from the stored start point to the current position, so startX/startY
                // must be set before this type is drawn; updateAnchor sets them for the Actor33 it
                // spawns.
                g.drawLine(
                        (startX >> 8) - LevelScene.cameraX + LevelScene.offsetX,
                        (startY >> 8) - LevelScene.cameraY + LevelScene.offsetY,
                        (x >> 8) - LevelScene.cameraX + LevelScene.offsetX,
                        (y >> 8) - LevelScene.cameraY + LevelScene.offsetY);
                sprite.draw(g,
                        (x >> 8) - LevelScene.cameraX + LevelScene.offsetX,
                        (y >> 8) - LevelScene.cameraY + LevelScene.offsetY);
                break;

            // The timing window and its marker ignore their world position: both draw on a fixed
            // row near the bottom of the screen, offset from the center by score in pixels, so a
            // marker score of -7680 draws 30 pixels left of center.
            case 30:
            case 29:
                // Draw at fixed Y = screenHeight - 12, offset from screen center by score
                sprite.draw(g, (GameScreen.screenWidth >> 1) + (score >> 8), GameScreen.screenHeight - 12);
                break;

            case 25:
                // Actor25: Draw white line from point 0 to point 1
                g.setColor(0xFFFFFF);
                // Nothing is drawn while the moving end still sits on the fixed end.
                if (points[0] != points[1] || points[2] != points[3]) {
                    g.drawLine(
                            (points[0] >> 8) - LevelScene.cameraX + LevelScene.offsetX,
                            (points[2] >> 8) - LevelScene.cameraY + LevelScene.offsetY,
                            (points[1] >> 8) - LevelScene.cameraX + LevelScene.offsetX,
                            (points[3] >> 8) - LevelScene.cameraY + LevelScene.offsetY);
                }
                break;
        }
    }

    /**
     * apply state and damage to player.
     */
    private void damage(int numDamage, boolean direction, int passedState) {

        // A nonzero cooldown makes the actor ignore damage; the 20 set below gives 20 frames of
        // protection, shown by the blink in render.
        if (cooldown != 0) {
            return;
        }

        // Knockback path: facing is cleared and then set only when passedState is even, so 0
        // leaves the actor back-facing and 1 facing forward, before it enters state 8.
        if (direction) {
            flags &= ~0x01;
            flags |= (passedState & 1) ^ 1;
            setState(8);
        }

        cooldown = 20;

        // Health never goes below 0.
        health -= numDamage;
        if (health < 0) {
            health = 0;
        }

        // Only the player (flag 0x80) loses lives: at 0 health a life is taken and health refills
        // to 4, and stats[3] shows health as a percentage of 4, so health 3 shows 75.
        if ((flags & 0x80) != 0) {

            if (health == 0) {
                GameScreen.loseLife();
                health = 4;
            }

            LevelScene.stats[3] = ((100 * health) / 4);
        }
    }

    // =========================================================================
    // Type-specific state machine methods
    // =========================================================================
    /**
     * Actor 22 - state entry: spawns the launched Actor23 child and handles
     * camera and message changes.
     */
    private void updateSpawnChild() {
        // Start: x is set to screenWidth pixels and speed to 4.5 pixels per frame, the Actor23 to
        // be launched is created right after this actor as child, attached, hidden with 0xA and
        // set up, then running state 1 begins.
        switch (state) {
            case -1:
                x = GameScreen.screenWidth << 8;
                score = 0;
                velocityX = 1152;
                child = new Actor(23);
                insertAfter(child);
                child.owner = this;
                alignChild();
                child.flags |= 0xA;
                child.setState(-1);
                setState(1);
                break;

            // Aim state: the camera follows the child, whose own state 0 swings the angle; on the
            // first try (stats[0] == 3) a hint box is shown.
            case 0:
                LevelScene.camera.setTarget(child, false);
                child.setState(0);
                if (LevelScene.stats[0] == 3) {
                    GameScreen.showBox(GameScreen.loadText(68), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                }
                break;

            // Resetting frameCount restarts the timed hints and the timing window spawn at frame
            // 11 of the run-up.
            case 1:
                LevelScene.frameCount = 0;
                break;

            // Release: the child launches from its attached position, and clearing child stops
            // alignChild from moving it.
            case 3:
                sprite.setFrame(2);
                child.setState(1);
                child = null;
                break;

            // Overrun: the camera moves to the Actor33 judge, whose state 2 entry holds a pose for
            // 30 frames.
            case 6: {
                Actor judge = LevelScene.findByType(33);
                LevelScene.camera.setTarget(judge, false);
                judge.setState(2);
                LevelScene.frameCount = 0;
                break;
            }

            // Reached the planting zone; on the first try a hint is shown.
            case 9:
                if (LevelScene.stats[0] == 3) {
                    GameScreen.showBox(GameScreen.loadText(67), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                }
                break;
        }
    }

    /**
     * Actor 22 - per-frame update.
     */
    private void updateJavelinThrower() {
        // Per-frame run-up: 0 waits for the action press, 1 runs and takes timing hits, 9 is the
        // zone where a press plants, 2 slows to a stop after planting, 3 plays the throw animation
        // and 6 handles running past the limit.
        switch (state) {
            case 0: // Waiting
                // Input 16 is the action press; the child's own state 0 forces the same
                // setState(3) after 54 frames without one.
                if (GameScreen.input == 16) {
                    setState(3);
                }
                break;

            case 1: // Running
                // On the first try hints appear at frameCount 1, 2 and 10; the two numbers match
                // the 12000 and 16000 marks the child's result script checks.
                if (LevelScene.stats[0] == 3) {
                    switch (LevelScene.frameCount) {
                        case 1:
                            GameScreen.showBox(GameScreen.loadText(63) + GameScreen.formatDecimal(12000) + GameScreen.loadText(74), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                            break;
                        case 2:
                            GameScreen.showBox(GameScreen.loadText(64) + GameScreen.formatDecimal(16000) + GameScreen.loadText(74), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                            break;
                        case 10:
                            GameScreen.showBox(GameScreen.loadText(66), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                            break;
                    }
                }

                // At frameCount 11 a timing window (Actor29) is created after this actor and kept
                // in owner; its -1 entry builds the sliding marker and already enters state 1.
                if (LevelScene.frameCount == 11) {
                    owner = new Actor(29);

                    owner.owner = this;
                    insertAfter(owner);

                    owner.setState(-1);
                    owner.setState(1);
                }

                // 364800 is pixel 1425 in 8.8 fixed point; reaching it ends the run-up.
                if (x >= 364800) {
                    setState(9);
                } else {
                    // Update progress bar
                    LevelScene.stats[2] = (100 * velocityX) / 2304;

                    // The progress bar just set shows speed as a percentage of the 2304 cap, so
                    // 1152 shows 50; the type-27 actor found here marks where the timing game
                    // ends.
                    Actor mark = LevelScene.findByType(27);

                    if (owner != null) {
                        // A hit (window state 7) adds 96, 0.375 pixels per frame, and a miss (6)
                        // only rearms; either way the window goes back to 1. The clamp then keeps
                        // speed within 1152..2304, 4.5 to 9 pixels per frame.
                        if (owner.state == 7) {
                            velocityX += 96;

                            owner.setState(1);

                        } else if (owner.state == 6) {
                            owner.setState(1);
                        }

                        velocityX = clamp(velocityX, 1152, 2304);

                        // Once the type-27 actor scrolls into view the window removes itself and
                        // its marker, and owner is cleared so later frames skip this block.
                        if (mark.isOnScreen()) {
                            owner.setState(5);
                            owner = null;
                        }

                    }
                }
                sprite.advance();
                break;

            case 3: // Play the animation through
                // Plays the throw animation once and holds its last frame.
                if (sprite.frameIndex < (sprite.frameCount - 1)) {
                    sprite.advance();
                }
                break;
            case 9:
                // 441600 is pixel 1725; a press before it plants, while running past it leads to
                // state 6.
                if (x < 441600) {
                    sprite.advance();

                    if (GameScreen.input == 16) {
                        // Pressing shows the plant frame, starts the child's animation 2 and
                        // unhides it; the state is assigned directly so no entry runs and
                        // frameCount keeps counting, and baseSpeed keeps the run-up speed that the
                        // child's launch reads.
                        sprite.setFrame(1);
                        child.sprite.setAnimation(2);

                        alignChild();
                        child.flags &= ~0x08; // Clear hidden flag

                        state = 2;

                        baseSpeed = velocityX;
                    }
                } else {
                    setState(6);
                }
                break;

            case 6:
                sprite.advance();

                // The message appears at frameCount 20; after that the child's result state 5 is
                // entered.
                if (LevelScene.frameCount == 20) {
                    GameScreen.showBox(GameScreen.loadText(73), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);

                } else if (LevelScene.frameCount > 20) {
                    child.setState(5);
                }
                break;
            case 2: {
                // Slows by 150 per frame and stops below 256, one pixel per frame; from 2304 it
                // reaches 354 after 13 frames and stops on the 14th. Stopping past pixel 1725
                // leads to state 6, otherwise to aiming in state 0.
                velocityX -= 150;
                if (velocityX < 256) {
                    velocityX = 0;

                    if (x > 441600) {
                        setState(6);
                    } else {
                        setState(0);
                    }
                }

                break;
            }

        }
    }

    /**
     * Actor 23 - state entry.
     * <p>
     * State -1: sets up the Actor24 follower. State 1: computes the launch
     * velocity from the owner's speed and the chosen angle.
     */
    private void updateLaunch() {
        // Launched-actor entries: -1 sets animation 4 and creates its Actor24 shadow right after
        // the first Actor31 in the level list, owned by this actor.
        switch (state) {

            case -1:
                sprite.setAnimation(4);
                Actor shadow = new Actor(24);
                // Walks the sentinel list from objectList.next until it comes back to objectList;
                // when no Actor31 is found the shadow is never inserted.
                for (Actor a = LevelScene.objectList.next; a != LevelScene.objectList; a = a.next) {
                    if (a.type == 31) {
                        a.insertAfter(shadow);
                        break;
                    }
                }
                shadow.owner = this;
                shadow.setState(-1);
                break;

            // Resetting frameCount starts the 54-frame window in which updateJavelin swings the
            // angle.
            case 0: // Inactive waiting
                LevelScene.frameCount = 0;
                break;

            case 1: // Launch
                // Launch: counter restarts, a particle group is inserted before this actor, and
                // the start point is kept.
                counter = 0;
                Actor group = new Actor(26);
                insertBefore(group);
                group.owner = this;
                group.createPoints(4, 2, 4);

                startX = x;
                startY = y;

                // The owner's run-up speed becomes whole pixels per frame times 100, so 1152 gives
                // 4 * 100 = 400.
                baseSpeed = (owner.baseSpeed >> 8) * 100;

                // angle arrives as 0..90 from the swing; halving and adding 23 maps it to 23..68
                // degrees, so 40 gives 43.
                angle = clamp((angle >> 1) + 23, 23, 68);

                // scale peaks at 45 for 45 degrees and falls off on both sides. Example with
                // baseSpeed 400: at 45 degrees velocityX = 400 * 45 * 45 >> 8 = 3164 and velocityY
                // = -3164; at 23 degrees velocityX = 400 * 67 * 23 >> 8 = 2407 and velocityY =
                // -826.
                int scale = 45 - Math.abs(angle - 45);
                velocityX = (baseSpeed * (90 - angle) * scale) >> 8;
                velocityY = -((baseSpeed * angle * scale) >> 8);
                break;

            // Restarting frameCount drives the result script in updateJavelin.
            case 5:
                LevelScene.frameCount = 0;
                break;
        }
    }

    /**
     * Turns this actor into a particle group: the lifetime range and count go into points, then
     * count Actor25 particles are created right after the group's owner, each owned by the group,
     * and their entry picks a random lifetime and start point inside the owner's box. Without an
     * owner the particles are created but never linked or set up.
     */
    private void createPoints(int count, int minLife, int maxLife) {

        // [min lifetime, max lifetime, particle count]
        points = new int[3];
        points[0] = minLife;
        points[1] = maxLife;
        points[2] = count;

        Actor particle;
        // Create the particles
        for (int i = 0; i < points[2]; i++) {
            particle = new Actor(25);

            particle.points = new int[4];
            if (owner != null) {
                owner.insertAfter(particle);

                particle.owner = this;
                particle.setState(-1);
            }
        }
    }

    /**
     * Per-frame update of the launched Actor23: 0 swings the aim angle, 1 flies under gravity and
     * measures distance, 2 slides on the ground and 5 runs the timed result script.
     */
    private void updateJavelin() {
        switch (state) {
            case 0:	// wait

                // For 54 frames counter cycles 1..18 and folds into 1..9 then 8..0, so counter 12
                // gives 9 - 3 = 6; stats[1] shows that value and angle keeps ten times it for the
                // launch.
                if (LevelScene.frameCount < 54) {
                    counter++;
                    if (counter > 18) {
                        counter = 1;
                    }

                    angle = (counter > 9) ? 9 - (counter - 9) : counter;

                    // update angle indicator
                    LevelScene.stats[1] = angle;

                    // get sampled angle
                    angle *= 10;

                } else {
                    // update angle indicator
                    angle = GameScreen.randomRange(0, 1);
                    // After 54 frames without a press, the value from GameScreen.randomRange(0, 1)
                    // is shown and used instead, and the owner is forced into its throw state 3.
                    LevelScene.stats[1] = angle;

                    // get sampled angle
                    angle *= 10;

                    owner.setState(3);
                }
                break;

            case 1: // Flight
                // Apply gravity
                velocityY += 127;
                // Gravity adds 127 per frame, about half a pixel per frame more each frame.
                counter += 2;

                // computeTilt gives -90..90, positive while rising; this maps it to animations
                // 0..9, with 90 giving 0 and -90 giving 9, so 50 gives (180 - 140) / 20 = 2.
                // Values past the sprite's frameCount are ignored.
                int tilt = (180 - (computeTilt() + 90)) / 20;

                if (tilt >= 0 && tilt < sprite.frameCount) {
                    sprite.setAnimation(tilt);
                }

                // Distance from the takeoff line
                score = x + (sprite.getBoundRight() << 8) - 441600;
                // Distance of the front bound past pixel 1725 is scaled by 500 / 19200, 20 / 3
                // points per pixel, so 150 pixels past gives 38400 * 500 / 19200 = 1000. Negative
                // values count as 0, and stats[5] keeps the best score so far.
                score = score * 100 * 5 / 19200;
                if (score < 0) {
                    score = 0;
                }

                if (score > LevelScene.stats[5]) {
                    LevelScene.stats[5] = score;
                }
                // ground level collision
                if (y + velocityY > (GameScreen.level.getViewHeight() - 18 - sprite.getBoundBottom()) << 8) {
                    // Ground contact is tested on the next position, so the actor is stopped and
                    // snapped to ground level (view height - 18 minus its bottom bound) instead of
                    // sinking below it.
                    velocityY = 0;

                    setState(2);

                    // The current frame and animation decide between sliding with animation 4 at
                    // full speed and stopping dead; owner is dropped so the thrower no longer
                    // reaches it, and state 2 has no entry case.
                    if (sprite.frameIndex >= 2 && sprite.animKey <= 5) {
                        sprite.setAnimation(4);
                    } else {
                        velocityX = 0;
                    }
                    y = (GameScreen.level.getViewHeight() - 18 - sprite.getBoundBottom()) << 8;

                    owner = null;
                    return;
                }
                break;

            case 2:
                // Sliding loses 960 per frame while velocityY alternates between -700 and 700 to
                // jitter along the ground; reaching 0 starts the result.
                velocityX -= 960;

                if (velocityX <= 0) {
                    velocityX = 0;
                    velocityY = 0;
                    setState(5);
                    return;
                }

                if (velocityY > 0) {
                    velocityY = -700;
                } else {
                    velocityY = 700;
                }

                break;

            case 5:
                // frameCount, reset on entering 5, selects one step per value: 1 shows the score,
                // 2 uses up a try and asks for a reset while tries remain, 3 and 4 compare the
                // best score with 12000 (pass, else a life is lost) and 16000 (extra life), and 5
                // either starts GameScreen stage 2 or restores three tries and resets.
                switch (LevelScene.frameCount) {
                    case 1:
                        GameScreen.showBox(GameScreen.loadText(69) + GameScreen.formatDecimal(score) + GameScreen.loadText(74), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                        break;
                    case 2:
                        // subtract life
                        LevelScene.stats[0]--;
                        // reset level
                        if (LevelScene.stats[0] > 0) {
                            LevelScene.needsReset = true;
                        }

                        break;

                    case 3:

                        // show score bound
                        if (LevelScene.stats[5] >= 12000) {
                            GameScreen.showBox(GameScreen.loadText(70) + GameScreen.formatDecimal(LevelScene.stats[5]) + GameScreen.loadText(74), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                        } else {
                            GameScreen.loseLife();

                            // show score bound
                            GameScreen.showBox(GameScreen.loadText(72), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                        }

                        break;

                    case 4:
                        if (LevelScene.stats[5] >= 16000) {
                            GameScreen.gainLife();

                            // show score bound
                            GameScreen.showBox(GameScreen.loadText(71), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                        }

                        break;

                    case 5:
                        if (LevelScene.stats[5] >= 12000) {
                            GameScreen.stage = 2;
                            GameScreen.nextState = 5;
                            GameScreen.fadeHeight = 0;
                        } else {
                            LevelScene.stats[0] = 3;
                            LevelScene.stats[5] = 0;
                            LevelScene.needsReset = true;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Actor 24 - state entry: syncs position to owner, placed near the ground.
     */
    private void updateFollow() {
        // Shadow entry: frame 0 at the owner's x, on a row 23 pixels above the bottom of the level
        // view; owner must be set first, as updateLaunch does.
        if (sprite == null) {
            return;
        }
        sprite.setFrame(0);

        x = owner.x;
        y = ((GameScreen.level.getViewHeight()) - 23) << 8;
    }

    /**
     * Actor 24 - follows the owner's x position and animation.
     */
    private void updateTrack() {
        if (sprite == null) {
            return;
        }

        if (owner == null || owner.sprite == null) {
            return;
        }

        sprite.setFrame(0);

        // Copies the owner's animation key when the shadow has that many frames, so its pose
        // follows the owner.
        if (owner.sprite.animKey >= 0 && owner.sprite.animKey < sprite.frameCount) {
            sprite.setAnimation(owner.sprite.animKey);
        }
        x = owner.x;
    }

    /**
     * Actor 26 - particle group: deletes Actor25 particles, self-destructs
     * on state 5.
     */
    private void updateGroup() {
        Actor child;
        // Both cases unlink every Actor25 found in the list, not only this group's particles,
        // repeating the search until findByType returns null; state 5 then removes the group
        // itself.
        switch (state) {
            case -1:
                // Delete all Actor25s from list
                while ((child = LevelScene.findByType(25)) != null) {

                    child.unlink();

                }
                break;

            case 5:
                // Delete all Actor25s from list
                while ((child = LevelScene.findByType(25)) != null) {
                    child.unlink();
                }

                // Remove self from update list
                unlink();
                break;
        }
    }

    /**
     * Actor 25 - state entry: picks a lifetime and a start point inside the
     * bounds of the group's owner.
     */
    private void updateLine() {
        // A particle needs its group and the group's owner with a sprite; otherwise it stays as it
        // was.
        if (owner == null || owner.owner == null) {
            return;
        }

        if (owner.owner.sprite == null) {
            return;
        }

        // Lifetime in frames comes from the group's range, 2..4 for the groups created here; both
        // ends start at one random point inside the owner's box, so render draws nothing yet.
        counter = GameScreen.randomRange(owner.points[0], owner.points[1]);

        points[0] = points[1] = GameScreen.randomRange(owner.owner.x + (owner.owner.sprite.getBoundLeft() << 8), owner.owner.x + (owner.owner.sprite.getBoundRight() << 8));
        points[2] = points[3] = GameScreen.randomRange(owner.owner.y + (owner.owner.sprite.getBoundTop() << 8), owner.owner.y + (owner.owner.sprite.getBoundBottom() << 8));

    }

    /**
     * Actor 25 - particle line update
     */
    private void updateBoundPoints() {
        // Orphaned particles remove themselves. Each frame the moving end follows the owner's
        // velocity while the fixed end stays, giving a streak; when the lifetime runs out
        // setState(-1) reruns updateLine, so the particle restarts at a new point.
        if (owner == null || owner.owner == null) {
            // Remove self from list
            unlink();
        } else {
            // Decrement lifetime
            if (--counter <= 0) {
                setState(-1);
            } else {
                // Add owner velocity offsets
                points[0] += owner.owner.velocityX;
                points[2] += owner.owner.velocityY;

            }
        }
    }

    /**
     * Actor 28 - Observer (invisible)
     */
    private void updateWatch() {
        // Finish line: once a type-52 player passes this x it enters state 5, and the state check
        // keeps it from being entered again every frame.
        if (LevelScene.player.type == 52 && LevelScene.player.x > x && LevelScene.player.state != 5) {
            LevelScene.player.setState(5);
        }
    }

    /**
     * Actor 29 - state entry: State -1: positions at bottom, spawns the
     * Actor30 marker. State 5: Self-destruct: destroy marker, remove self.
     */
    private void enterTimingWindowState() {
        // Setup: placed 12 pixels above the bottom of the level view, then the Actor30 marker is
        // created before this actor and kept in owner, replacing the owner link set by the
        // spawner. The marker moves 0x240 per frame, 2.25 pixels.
        switch (state) {
            case -1: // Init
                y = (GameScreen.level.getViewHeight() - 12) << 8;
                flags |= 0x02;

                // Create Actor30 and insert before self
                Actor marker = new Actor(30);
                insertBefore(marker);
                owner = marker;
                owner.setState(-1);
                owner.y = y;
                owner.baseSpeed = 0x240;
                sprite.setFrame(0);
                setState(1);
                break;
            // Removal: the marker is removed first, then the window leaves the list.
            case 5: // Self-destruct
                owner.setState(5);
                unlink();
                break;
        }
    }

    /**
     * Actor 29 - timing window: the marker slides by its baseSpeed and a
     * press while it overlaps this actor counts as a hit.
     */
    private void updateTimingWindow() {
        // One press per marker sweep: the marker's score runs from -7680 to past 0x1E00, 30 pixels
        // either side of center. A press while the two overlap is a hit (7 for both), a press
        // elsewhere a miss (6); either way the marker leaves state 1, so later presses are ignored
        // until it passes 0x1E00, its -1 entry rearms it and the window reports 6.
        switch (state) {
            case 1:
                sprite.setFrame(0);

                // Overlap uses half body widths in fixed point: a 10-pixel marker and a 20-pixel
                // window overlap while the score lies strictly between -3840 and 3840, (5 + 10) *
                // 256.
                if (owner.score + ((owner.sprite.bodyWidth >> 1) << 8) > -((sprite.bodyWidth >> 1) << 8)
                        && owner.score - ((owner.sprite.bodyWidth >> 1) << 8) < (sprite.bodyWidth >> 1) << 8) {
                    sprite.setFrame(1);
                    if (GameScreen.input == 16 && owner.state == 1) {
                        owner.setState(7);
                        setState(7);
                    }
                } else if (owner.score > 0x1E00) {
                    owner.setState(-1);
                    setState(6);
                } else if (GameScreen.input == 16 && owner.state == 1) {
                    owner.setState(6);
                    setState(6);
                }

                break;
        }

        // The marker advances every frame whatever the state.
        owner.score += owner.baseSpeed;

        // The window sits at the horizontal center of the view in world coordinates and the marker
        // at that point plus its score, matching where render draws them on screen.
        x = (((LevelScene.cameraX - LevelScene.offsetX + (GameScreen.screenWidth >> 1))) << 8);
        owner.x = (x + owner.score);
    }

    /**
     * Actor 30 - timing marker
     */
    private void enterTimingMarkerState() {
        switch (state) {
            case -1:
                // Marker reset: 30 pixels left of center (score -7680) and armed in state 1.
                score = -7680;
                sprite.setFrame(0);
                setState(1);
                break;

            case 5:
                // Remove self from list
                unlink();
                break;

            case 6:
                sprite.setFrame(1);
                break;

            case 7:
                // Each hit speeds up the following sweeps by 112: 576, 688, 800 and so on.
                baseSpeed += 112;
                sprite.setFrame(2);
                break;
        }
    }

    // =========================================================================
    // Specific actor type update methods
    // =========================================================================
    /**
     * Actor 31 - number display
     */
    private void updateDrift() {
        // Step forward once the camera reaches this position
        if (x <= (LevelScene.cameraX << 8)) {
            // startX and startY hold step sizes here, not a spawn point: each time the camera's x
            // reaches this actor it moves on by startX and adds startY to its score.
            x += (startX);
            score += (startY);
        }
    }

    /**
     * Actor31: Draw score number digit-by-digit at this actor's position.
     */
    private void drawScore(Graphics g) {
        // Digits go right to left from the actor's position, one sprite width apart, frame n
        // showing digit n; 305 draws 5, then 0, then 3. Scores of 0 or less draw nothing.
        int drawX = (x >> 8) - LevelScene.cameraX + LevelScene.offsetX;
        int drawY = (y >> 8) - LevelScene.cameraY + LevelScene.offsetY;

        int remaining = score;
        if (remaining <= 0) {
            return;
        }

        // Draw last digit first
        int digit = remaining % 10;
        remaining /= 10;
        sprite.setFrame(digit);
        sprite.draw(g, drawX, drawY);

        // Draw remaining digits working left
        drawX -= sprite.width;

        while (remaining != 0) {
            digit = remaining % 10;
            remaining /= 10;
            sprite.setFrame(digit);
            sprite.draw(g, drawX, drawY);
            drawX -= sprite.width;
        }
    }

    /**
     * Actor 32 - state entry
     */
    private void enterJumperState() {
        // Jumper entries; counter is cleared on every entry. -1 starts at x = screenWidth pixels
        // with 4.5 pixels per frame and moves into running.
        counter = 0;
        switch (state) {
            case -1:
                x = GameScreen.screenWidth << 8;
                velocityX = 1152;
                setState(1);
                break;

            case 0: // Inactive waiting
                // Aim state: the run-up speed is saved in baseSpeed for the launch and the jumper
                // stops.
                baseSpeed = velocityX;
                velocityX = 0;
                counter = 0;
                LevelScene.frameCount = 0;
                sprite.setFrame(1);
                if (LevelScene.stats[0] == 3) {
                    GameScreen.showBox(GameScreen.loadText(68), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                }
                break;

            case 1:
                sprite.setFrame(0);
                break;
            case 4: // Launch

                // Launch mirrors updateLaunch with five particles and half the vertical speed:
                // baseSpeed 1152 becomes 400, and at 45 degrees velocityX = 3164 and velocityY =
                // -3164 >> 1 = -1582.
                sprite.setFrame(2);

                Actor group = new Actor(26);
                insertAfter(group);
                group.owner = this;
                group.createPoints(5, 2, 4);

                counter = 0;

                startX = x;
                startY = y;

                baseSpeed = (baseSpeed >> 8) * 100;

                // get sampled angle
                angle = clamp((angle >> 1) + 23, 23, 68);

                int scale = 45 - Math.abs(angle - 45);

                velocityX = (baseSpeed * (90 - angle) * scale) >> 8;
                velocityY = -((baseSpeed * angle * scale) >> 8) >> 1;

                break;

            case 5:
                // Landing: when it scored, the judge starts walking (state 1), first moved to one
                // screen width minus its body width behind the jumper when it is off screen.
                sprite.setFrame(3);
                LevelScene.frameCount = 0;
                if (score > 0) {
                    Actor judge = LevelScene.findByType(33);
                    judge.setState(1);

                    if (!judge.isOnScreen()) {
                        judge.x = x - ((GameScreen.screenWidth - judge.sprite.bodyWidth) << 8);
                    }

                }
                break;

            case 6:
                // Overrun: the camera moves to the judge, whose state 2 lasts 30 frames.
                sprite.setFrame(3);
                Actor judge = LevelScene.findByType(33);
                LevelScene.camera.setTarget(judge, false);
                judge.setState(2);

                LevelScene.frameCount = 0;
                break;
            case 9:
                if (LevelScene.stats[0] == 3) {
                    GameScreen.showBox(GameScreen.loadText(67), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                }
                break;
        }
    }

    /**
     * Actor 32 - per-frame update
     */
    private void updateJumper() {
        // Per-frame: 0 swings the angle and launches on a press or after 54 frames, 1 runs with
        // timing hits like updateJavelinThrower, 9 is the zone where a press starts aiming, 4
        // flies, 5 waits for the judge and runs the result script, 6 handles running past the
        // limit.
        switch (state) {
            case 0: // wait

                if (LevelScene.frameCount < 54) {
                    counter++;
                    if (counter > 18) {
                        counter = 1;
                    }

                    angle = (counter > 9) ? 9 - (counter - 9) : counter;

                    // update angle indicator
                    LevelScene.stats[1] = angle;

                    // get sampled angle
                    angle *= 10;

                } else {
                    // update angle indicator
                    angle = GameScreen.randomRange(0, 1);
                    LevelScene.stats[1] = angle;

                    // get sampled angle
                    angle *= 10;

                    // After the forced launch the break skips the press check below.
                    setState(4);
                    break;
                }
                if (GameScreen.input == 16) {
                    setState(4);
                }
                break;
            case 1: // Running
                if (LevelScene.stats[0] == 3) {
                    switch (LevelScene.frameCount) {
                        case 1:
                            // The hint numbers match the 1200 and 1600 marks of the result script
                            // below.
                            GameScreen.showBox(GameScreen.loadText(63) + GameScreen.formatDecimal(1200) + GameScreen.loadText(74), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                            break;
                        case 2:
                            GameScreen.showBox(GameScreen.loadText(64) + GameScreen.formatDecimal(1600) + GameScreen.loadText(74), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                            break;
                        case 10:
                            GameScreen.showBox(GameScreen.loadText(66), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                            break;
                    }
                }

                if (LevelScene.frameCount == 11) {
                    owner = new Actor(29);

                    owner.owner = this;
                    insertAfter(owner);

                    owner.setState(-1);
                    owner.setState(1);
                }

                // Unlike updateJavelinThrower the test is strict (>) and returns before the
                // progress bar and timing logic.
                if (x > 364800) {
                    setState(9);
                    return;
                } // Update progress bar
                LevelScene.stats[2] = (100 * velocityX) / 2304;

                Actor mark = LevelScene.findByType(27);

                if (owner != null) {
                    if (owner.state == 7) {
                        velocityX += 96;

                        owner.setState(1);

                    } else if (owner.state == 6) {
                        owner.setState(1);
                    }

                    velocityX = clamp(velocityX, 1152, 2304);

                    if (mark.isOnScreen()) {
                        owner.setState(5);
                        owner = null;
                    }
                }
                sprite.advance();

                break;
            case 9:
                // 384000 is pixel 1500, the takeoff limit that the jump distance is measured from.
                if (x < 384000) {
                    sprite.advance();

                    if (GameScreen.input == 16) {
                        setState(0);
                    }
                } else {
                    setState(6);
                }
                break;
            case 4: // Flight

                // While rising the animation stops three frames before its end; once falling it
                // plays to the last frame.
                velocityY += 127;

                if (velocityY < 0) {

                    if (sprite.frameIndex < sprite.frameCount - 3) {
                        sprite.advance();
                    }
                } else {
                    if (sprite.frameIndex < sprite.frameCount - 1) {
                        sprite.advance();
                    }
                }

                // Landing condition: reached start vertical position
                if (y > startY) {
                    // Landing happens when the jumper drops below its takeoff height; it is put
                    // back at that height and stopped.
                    y = startY;

                    velocityY = 0;
                    velocityX = 0;

                    setState(5);

                }

                // Distance past pixel 1500 at 100 / 19200 per fixed unit, 4 / 3 points per pixel:
                // 900 pixels past gives 230400 * 100 / 19200 = 1200, the pass mark. stats[5] keeps
                // the best.
                score = x - 384000;
                score = score * 100 * 1 / 19200;

                if (score < 0) {
                    score = 0;
                }

                if (score > LevelScene.stats[5]) {
                    LevelScene.stats[5] = score;
                }

                break;
            case 5:

                // The result script waits while the judge walks: frameCount is held at 0 until the
                // judge is back in state 0.
                if (LevelScene.findByType(33).state == 0) {

                    // Same steps as the script in updateJavelin, with 1200 to pass, 1600 for an
                    // extra life and stage 5 on success.
                    switch (LevelScene.frameCount) {
                        case 1:
                            // show score bound
                            GameScreen.showBox(GameScreen.loadText(69) + GameScreen.formatDecimal(score) + GameScreen.loadText(74), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                            break;
                        case 2:
                            // subtract life
                            LevelScene.stats[0]--;

                            // reset level
                            if (LevelScene.stats[0] > 0) {
                                LevelScene.needsReset = true;
                            }
                            break;
                        case 3:

                            // show score bound
                            if (LevelScene.stats[5] >= 1200) {
                                GameScreen.showBox(GameScreen.loadText(70) + GameScreen.formatDecimal(LevelScene.stats[5]) + GameScreen.loadText(74), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                            } else {
                                GameScreen.loseLife();

                                // show score bound
                                GameScreen.showBox(GameScreen.loadText(72), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                            }
                            break;

                        case 4:

                            if (LevelScene.stats[5] >= 1600) {
                                GameScreen.gainLife();

                                // show score bound
                                GameScreen.showBox(GameScreen.loadText(71), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                            }
                            break;

                        case 5:
                            if (LevelScene.stats[5] >= 1200) {
                                GameScreen.nextState = 5;
                                GameScreen.stage = 5;
                                GameScreen.fadeHeight = 0;
                            } else {
                                LevelScene.stats[0] = 3;
                                LevelScene.stats[5] = 0;
                                LevelScene.needsReset = true;
                            }
                            break;
                    }

                } else {
                    LevelScene.frameCount = 0;
                }
                if (sprite.frameIndex < sprite.frameCount - 1) {
                    sprite.advance();
                }
                break;
            case 6:
                // Overrun: speed drops by 256 per frame to 0, the message shows at frameCount 20
                // and the result state follows.
                velocityX = moveToward(velocityX, 0, 256);

                if (LevelScene.frameCount == 20) {
                    GameScreen.showBox(GameScreen.loadText(73), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                } else if (LevelScene.frameCount > 20) { 
                    setState(5);
                }

                if (sprite.frameIndex < sprite.frameCount - 1) {
                    sprite.advance();
                }
                break;
        }
    }

    /**
     * Actor 33 - state entry
     */
    private void enterJudgeState() {
        // Judge entries: 1 walks at 3 pixels per frame, 2 holds frame 3 and 6 holds frame 0 for
        // the counter frames set here before updateJudge returns to idle 0.
        switch (state) {
            case -1:
                setState(0);
                break;
            case 0:
                velocityY = 0;
                velocityX = 0;
                sprite.setFrame(0);
                break;
            case 1:
                velocityX = 768;
                sprite.setFrame(6);
                break;
            case 2:
                counter = 30;
                sprite.setFrame(3);
                break;
            case 6:
                counter = 20;
                sprite.setFrame(0);
                break;
        }
    }

    /**
     * Actor 33 - per-frame update
     */
    private void updateJudge() {
        switch (state) {
            case 1:
                // Walking stops at the owner's x plus the right bound of the type-28 actor's
                // sprite.
                if (x >= owner.x + (LevelScene.findByType(28).sprite.getBoundRight() << 8)) {
                    setState(0);
                }
                break;
            case 2:
                // Pre-decrement, so state 2 lasts 30 frames and state 6 lasts 20.
                if (--counter <= 0) {
                    setState(6);
                }
                break;
            case 6:
                if (--counter <= 0) {
                    setState(0);
                }
                break;
        }
        sprite.advance();
    }

    /**
     * Actor 45 - state entry
     */
    private void updateStep() {
        switch (state) {

            case -1:
                // Race runner entries: -1 starts at 6 pixels per frame with 0x02 set and phase 1.
                velocityX = 1536;
                flags |= 2;
                phase = 1;
                break;
            case 0: {
                // Only the player hides the chain: starting at its owner's owner, every further
                // rival is frozen and hidden (0xC), so only the first rival races at the start.
                if ((flags & 0x80) == 0) {
                    return;
                }
                // Freeze and hide the rest of the owner chain
                Actor rival = owner;
                while ((rival = rival.owner) != null) {
                    rival.flags |= 0xC;
                }

                break;
            }
            case 1:
                velocityY = 0;

                // Finish: the camera is released and health becomes a win flag, 1 when the current
                // rival is the last of the chain and behind the player, 0 otherwise.
                LevelScene.camera.setTarget(null, true);

                if (owner.owner == null && owner.x < x) {
                    health = 1;
                } else {
                    health = 0;
                }

                break;
            case 2:
                velocityX = 0;

                // 30-frame pause counted down in steerPlayer state 2.
                counter = 30;

                break;
            case 5:
                // Result message chosen by the win flag; steerPlayer waits for it to close.
                if (health == 1) {
                    GameScreen.showBox(GameScreen.loadText(76), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);

                } else {
                    GameScreen.showBox(GameScreen.loadText(77), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                }

                break;

        }
    }

    /**
     * Actor 45 - per-frame update: the player-controlled one steers, the others
     * follow the player.
     */
    private void updateStride() {
        // Every Actor 45 animates; the 0x80 flag picks player control.
        sprite.advance();
        if ((flags & 0x80) != 0) {
            steerPlayer();
            return;
        }
        trailPlayer();
    }

    /**
     * Actor 45 (player) - keyboard-controlled running with boost.
     */
    private void steerPlayer() {
        switch (state) {
            case 0: {
                int targetSpeed;
                // Normal target 1536, 6 pixels per frame, halved to 768 while cooldown runs or
                // stats[3], the health percentage, is 0.
                if (cooldown == 0 && LevelScene.stats[3] != 0) {
                    targetSpeed = 1536;
                } else {
                    targetSpeed = 768;
                }
                // Boost drains stats[4], which refills every other tick otherwise
                if ((GameScreen.keyState & 4) != 0 && LevelScene.stats[4] > 0) {
                    // Holding key bit 4 with boost left adds 1536 for up to 3072; otherwise
                    // stats[4] refills by 1 on even ticks up to 100, so an empty bar takes about
                    // 200 ticks to refill.
                    LevelScene.stats[4]--;
                    targetSpeed += 1536;
                } else if (LevelScene.stats[4] < 100 && (LevelScene.tick & 1) == 0) {
                    LevelScene.stats[4]++;
                }
                // Speed changes by at most 96 per frame, so 768 to 1536 takes 8 frames.
                velocityX = moveToward(velocityX, targetSpeed, 96);
                // Up (bit 1) and down (bit 8) move 1.5 pixels per frame.
                if ((GameScreen.keyState & 1) != 0) {
                    velocityY = -384;
                } else if ((GameScreen.keyState & 8) != 0) {
                    velocityY = 384;
                } else {
                    velocityY = 0;
                }
                // Vertical moves stay in the band from screenHeight - 60 to screenHeight pixels; a
                // move that would leave it is cancelled for this frame.
                int nextY = (y + velocityY) >> 8;
                if (nextY >= GameScreen.screenHeight - 60 && nextY <= GameScreen.screenHeight) {
                    break;
                }
                velocityY = 0;
                break;
            }
            case 1:
                // After finishing the player runs on until off screen, then waits out state 2.
                if (!isOnScreen()) {
                    setState(2);
                }
                break;
            case 2:
                if (--counter == 0) {
                    setState(5);
                }
                break;
            case 5:
                // Waits until the message box is closed; a win starts the stage 7 transition, a
                // loss costs a life and asks for a level reset.
                if (!GameScreen.boxVisible) {
                    if (health == 1) {
                        GameScreen.nextState = 5;
                        GameScreen.stage = 7;
                        GameScreen.fadeHeight = 0;
                        return;
                    }
                    GameScreen.loseLife();
                    LevelScene.needsReset = true;
                }
                break;
        }
    }

    /**
     * Actor 45 (not player) - keeps pace with the player.
     */
    private void trailPlayer() {
        switch (state) {
            case -1:
                // Handover: once the player has passed this rival and it is off screen, it freezes
                // and hides itself, and the next rival is shown one screen width ahead of the
                // player and becomes player.owner, the rival the finish check compares against.
                if (owner != null && LevelScene.player.x > x && !isOnScreen()) {
                    // Hand over to the next actor in the chain, placed ahead of the player
                    flags |= 0xC;
                    owner.flags &= ~0xC;
                    owner.x = LevelScene.player.x + (GameScreen.screenWidth << 8);
                    LevelScene.player.owner = owner;
                }
                // Rubber band: a rival behind the player, if last in the chain, is pulled up to
                // one screen width behind and speeds toward 2688 (10.5 pixels per frame) by 96 per
                // frame; a rival level with or ahead of the player eases toward 1344 by 48.
                if (LevelScene.player.x > x) {
                    if (owner == null && x < LevelScene.player.x - (GameScreen.screenWidth << 8)) {
                        x = LevelScene.player.x - (GameScreen.screenWidth << 8);
                    }
                    velocityX = moveToward(velocityX, 2688, 96);
                    return;
                }
                velocityX = moveToward(velocityX, 1344, 48);
                break;
        }
    }

    /**
     * Actor 40 - state entry
     */
    private void updateThrow() {
        switch (state) {
            // Thrower entries: -1 creates the hidden Actor41 as child, whose own -1 entry takes
            // the type-42 anchor as owner.
            case -1:
                child = new Actor(41);
                insertAfter(child);
                alignChild();
                child.flags |= 0xA;
                child.setState(-1);
                sprite.setFrame(0);
                setState(1);
                return;
            case 0:
                velocityX = 0;
                // Power: counter holds the hits of the run-up (0..12), giving baseSpeed = counter
                // * 90, so 12 hits give 1080.
                baseSpeed = counter * 120 * 3 >> 2;
                LevelScene.frameCount = 0;
                counter = 0;
                LevelScene.findByType(42).setState(0);
                if (LevelScene.stats[0] == 3) {
                    GameScreen.showBox(GameScreen.loadText(68), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                }
                return;
            case 1:
                counter = 0;
                sprite.setFrame(0);
                break;
            // Throw: the anchor's x goes into the player's startX, the child gets power, angle and
            // its current position as launch point, and is released from alignChild.
            case 3: {
                sprite.setFrame(1);
                LevelScene.camera.setTarget(child, false);
                Actor anchor = LevelScene.findByType(42);
                LevelScene.player.startX = anchor.x;
                child.baseSpeed = baseSpeed;
                child.angle = angle;
                child.startX = child.x;
                child.startY = child.y;
                child.setState(1);
                child = null;
                return;
            }
            case 5:
                break;
            // Entering the zone doubles the current speed.
            case 9:
                velocityX <<= 1;
                break;
            default:
                return;
        }
        // States 1, 5 and 9 end here and restart frameCount; the other cases returned above.
        LevelScene.frameCount = 0;
    }

    /**
     * Actor 40 - per-frame update
     */
    private void updateStrike() {
        // Per-frame: 0 aims, 1 runs and counts hits, 9 waits for a press in the throwing zone, 5
        // hands over to the child's result script.
        switch (state) {
            case 0:
                // The aim animation plays once and holds its last frame.
                if (sprite.frameIndex < sprite.frameCount - 1) {
                    sprite.advance();
                }
                if (LevelScene.frameCount < 54) {
                    counter++;
                    if (counter > 18) {
                        counter = 1;
                    }

                    angle = (counter > 9) ? 9 - (counter - 9) : counter;

                    // update angle indicator
                    LevelScene.stats[1] = angle;

                    // get sampled angle
                    angle *= 10;

                } else {
                    // update angle indicator
                    angle = GameScreen.randomRange(0, 1);
                    LevelScene.stats[1] = angle;

                    // get sampled angle
                    angle *= 10;

                    setState(3);
                    break;
                }
                if (GameScreen.input == 16) {
                    setState(3);
                }

                break;
            case 1:

                if (LevelScene.stats[0] == 3) {
                    switch (LevelScene.frameCount) {
                        case 1:
                            // Hint numbers match the 21000 and 25500 marks in updateSlide.
                            GameScreen.showBox(GameScreen.loadText(63) + GameScreen.formatDecimal(21000) + GameScreen.loadText(74), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                            break;
                        case 2:
                            GameScreen.showBox(GameScreen.loadText(64) + GameScreen.formatDecimal(25500) + GameScreen.loadText(74), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                            break;
                        case 10:
                            GameScreen.showBox(GameScreen.loadText(66), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                            break;
                    }
                }

                if (LevelScene.frameCount == 11) {
                    owner = new Actor(29);
                    owner.owner = this;
                    insertAfter(owner);
                    owner.setState(-1);
                    owner.setState(1);
                }
                if (owner != null) {
                    if (owner.state == 7) {
                        // Here a hit adds to counter instead of speed; a miss only rearms the
                        // window.
                        counter++;
                        owner.setState(1);
                    } else if (owner.state == 6) {
                        owner.setState(1);
                    }

                }

                // Hits count up to 12 and the progress bar shows them as a percentage, so 6 hits
                // show 50.
                counter = clamp(counter, 0, 12);
                // Update progress bar
                LevelScene.stats[2] = (100 * counter) / 12;

                int imageIndex;
                // Speed follows hits in steps: with 8 sprite variants and 6 hits, imageIndex = 6 *
                // 6 / 12 = 3, giving frame 5 and velocityX 33. Once the sequence is 2 the
                // animation is held.
                if (sprite.frameIndex == 0 || sprite.sequence == 2) {
                    imageIndex = ((sprite.getVariantCount() - 2) * counter / 12);

                    sprite.setFrame(2 + imageIndex);
                    velocityX = 11 * imageIndex;
                }

                if (sprite.sequence != 2) {
                    sprite.advance();
                }
                break;

            case 9:
                // In the zone a hint shows at frameCount 20 on the first try, then a press starts
                // aiming.
                if (LevelScene.frameCount == 20) {
                    if (LevelScene.stats[0] == 3) {
                        GameScreen.showBox(GameScreen.loadText(67), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                    }

                } else if (LevelScene.frameCount > 20) {
                    if (GameScreen.input == 16) {
                        setState(0);
                    }

                }
                sprite.advance();

                break;
            case 5:
                // At frameCount 10 the child enters result state 5, which restarts frameCount.
                if (LevelScene.frameCount == 10) {
                    child.setState(5);
                }
                sprite.advance();
                break;
        }
    }

    /**
     * Actor 41 - state entry
     */
    private void updateFling() {
        switch (state) {
            // Actor41 entries: -1 takes the type-42 anchor as owner.
            case -1:
                owner = LevelScene.findByType(42);
                sprite.setFrame(0);
                break;
            case 1: {
                // Launch: shows itself, adds particles and starts from the launch point the
                // thrower stored, using the angle formula of updateLaunch; baseSpeed 1080 at 45
                // degrees gives velocityX = 1080 * 45 * 45 >> 8 = 8542 and velocityY = -8542.
                flags &= ~0x08;
                sprite.setFrame(1);
                counter = 0;
                Actor group = new Actor(26);
                insertBefore(group);
                group.owner = this;
                group.createPoints(4, 2, 4);
                x = startX;
                y = startY;
                angle = clamp((angle >> 1) + 23, 23, 68);
                int scale = 45 - Math.abs(angle - 45);
                velocityX = (baseSpeed * (90 - angle) * scale) >> 8;
                velocityY = -((baseSpeed * angle * scale) >> 8);
                break;
            }
            case 5:
                LevelScene.frameCount = 0;
                break;
        }
    }

    /**
     * Actor 41 - per-frame update
     */
    private void updateSlide() {
        switch (state) {
            case 1: // Flight
                // Apply gravity
                velocityY += 127;

                // ground level collision
                if (y + velocityY > ((GameScreen.level.getViewHeight()) - 23 - sprite.getBoundBottom()) << 8) {

                    // The first ground touch records the best score; the score stays as measured
                    // in the air, since it is only updated while counter is 0.
                    if (counter == 0) {
                        counter = 1;
                        // Update position score
                        if (score > LevelScene.stats[5]) {
                            LevelScene.stats[5] = score;
                        }

                    }
                    // Each bounce reverses and quarters vertical speed and halves horizontal
                    // speed, so 2000 down becomes -500 and 8000 becomes 4000; the particle group
                    // ends at the first bounce.
                    velocityY = -velocityY >> 2;
                    velocityX -= velocityX >> 1;

                    Actor group = LevelScene.findByType(26);
                    if (group != null) {
                        group.setState(5);
                    }

                    // A bounce of 127 or less, one frame of gravity, ends vertical motion;
                    // horizontal speed of 2 or less ends the roll and starts the result.
                    if (Math.abs(velocityY) <= 127) {
                        velocityY = 0;

                        sprite.setFrame(0);
                    }
                    if (velocityX <= 2) {
                        setState(5);
                    }
                    y = (((GameScreen.level.getViewHeight()) - 23 - sprite.getBoundBottom()) << 8); // ground
                } else {

                    if (counter == 0) {
                        // Update position score
                        score = x - startX; // Takeoff position
                        // Airborne score from the launch point at 500 / 19200 per fixed unit, 20 /
                        // 3 points per pixel, so 960 pixels gives 6400.
                        score = score * 100 * 5 / 19200;

                        if (score < 0) {
                            score = 0;
                        }

                    }
                }

                break;

            case 5: // Landed
                // Same steps as the other result scripts, with 21000 to pass, 25500 for an extra
                // life and stage 4 on success.
                switch (LevelScene.frameCount) {
                    case 1:
                        // show score bound
                        GameScreen.showBox(GameScreen.loadText(69) + GameScreen.formatDecimal(score) + GameScreen.loadText(74), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                        break;
                    case 2:
                        // subtract life
                        LevelScene.stats[0]--;

                        // reset level
                        if (LevelScene.stats[0] > 0) {
                            LevelScene.needsReset = true;
                        }
                        break;
                    case 3:

                        // show score bound
                        if (LevelScene.stats[5] >= 21000) {
                            GameScreen.showBox(GameScreen.loadText(70) + GameScreen.formatDecimal(LevelScene.stats[5]) + GameScreen.loadText(74), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                        } else {
                            GameScreen.loseLife();

                            // show score bound
                            GameScreen.showBox(GameScreen.loadText(72), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                        }
                        break;

                    case 4:

                        if (LevelScene.stats[5] >= 25500) {
                            GameScreen.gainLife();

                            // show score bound
                            GameScreen.showBox(GameScreen.loadText(71), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                        }
                        break;

                    case 5:
                        if (LevelScene.stats[5] >= 21000) {
                            GameScreen.nextState = 5;
                            GameScreen.stage = 4;
                            GameScreen.fadeHeight = 0;
                        } else {
                            LevelScene.stats[0] = 3;
                            LevelScene.stats[5] = 0;
                            LevelScene.needsReset = true;
                        }
                        break;
                }

                break;

        }
        // The sprite advances every frame whatever the state.
        sprite.advance();
    }

    /**
     * Actor 42 - state entry: spawns the Actor33 child.
     */
    private void updateAnchor() {
        switch (state) {
            case -1:
                // Creates the Actor33 child attached to this actor and stores its start point, the
                // fixed end of the red line render draws for it.
                child = new Actor(33);
                insertAfter(child);
                alignChild();
                child.startX = child.x;
                child.startY = child.y;
                child.setState(-1);
                setState(1);
                break;
        }
    }

    /**
     * Actor 42 - per-frame update
     */
    private void updateLock() {
        switch (state) {

            case 1:
                // Fires each frame the player is past the anchor's right bound; the anchor's frame
                // tells the passes apart: on frame 0 the player enters zone 9 and its timing
                // window is removed, on frame 1 the player goes to state 5, the child holds its
                // pose and the anchor goes to 0. Each trigger advances the anchor's frame.
                if (LevelScene.player.x > x + (sprite.getBoundRight() << 8)) {
                    if (sprite.frameIndex == 0) {
                        LevelScene.player.setState(9);
                        LevelScene.player.owner.setState(5);
                    } else if (sprite.frameIndex == 1) {
                        LevelScene.player.setState(5);
                        child.setState(2);
                        setState(0);
                    }
                    sprite.advance();
                }
                break;
        }
    }

    /**
     * Actor 46 - state entry; state 2 applies the item's bonus and throws it off.
     */
    private void updatePickup() {
        switch (state) {
            // Pickup entries: -1 drifts right at 1 pixel per frame. State 2 grants by
            // sprite.sequence: 0 refills health (stats[3]), 1 refills boost (stats[4]), 2 gives
            // the player 40 frames of cooldown; then it shows the collected frame and flies up and
            // left.
            case -1:
                phase = 1;
                flags |= 2;
                velocityX = 256;
                break;
            case 2:
                switch (sprite.sequence) {
                    case 0:
                        LevelScene.stats[3] = 100;
                        break;
                    case 1:
                        LevelScene.stats[4] = 100;
                        break;
                    case 2:
                        LevelScene.player.cooldown = 40;
                        break;
                }
                sprite.setFrame(sprite.sequence + 3);
                velocityX = -1344;
                velocityY = -5376;
                break;
        }
    }

    /**
     * Actor 46 - bonus item: collected on contact with the player, removed
     * once it leaves the view.
     */
    private void updateSeek() {
        sprite.advance();
        switch (state) {
            case -1:
                // Collected on touch; otherwise removed once it falls behind the camera's left
                // edge.
                if (collidesWith(LevelScene.player)) {
                    setState(2);
                } else if (x <= (LevelScene.cameraX << 8)) {
                    unlink();
                }
                break;
            case 2:
                // A collected item is removed once above the camera's top edge.
                if (y <= (LevelScene.cameraY << 8)) {
                    unlink();
                }
                break;
        }
    }

    /**
     * Actor 47 - state entry
     */
    private void enterTargetThrowerState() {
        switch (state) {
            case -1: {
                sprite.setFrame(0);
                // The new Actor49's -1 entry replaces its owner with the player and attaches it as
                // the player's child, so it rides along until fired.
                Actor projectile = new Actor(49);
                projectile.owner = this;
                projectile.setState(-1);
                insertAfter(projectile);
                break;
            }
            case 1:
                sprite.setFrame(1);
                break;
        }
    }

    /**
     * Actor 47 - per-frame update: picks an animation by the owner's horizontal third.
     */
    private void updateAim() {
        switch (state) {
            case -1: {
                // Key bit 0x10 fires. The animation follows the owner's horizontal third of the
                // screen: on a 240-pixel screen the limits are 80 and 160 pixels.
                if ((GameScreen.keyState & 0x10) != 0) {
                    setState(1);
                }
                int third = (GameScreen.screenWidth << 8) / 3;
                if (owner.x < third) {
                    sprite.setAnimation(0);
                    return;
                }
                if (owner.x > third << 1) {
                    sprite.setAnimation(2);
                    return;
                }
                sprite.setAnimation(1);
                break;
            }
            case 1:
                // The fire animation plays once, then aiming resumes.
                if (sprite.frameIndex < sprite.frameCount - 1) {
                    sprite.advance();
                    return;
                }
                setState(-1);
                break;
        }
    }

    /**
     * Actor 48 - state entry
     */
    private void updateSteer() {
        switch (state) {
            // Actor 48 entries: -1 shows frame 0 and stops horizontal motion; 1 shows frame 1.
            case -1:
                sprite.setFrame(0);
                velocityX = 0;
                break;
            case 1:
                sprite.setFrame(1);
                break;
        }
    }

    /**
     * Actor 48 - keyboard-controlled movement inside the play area.
     */
    private void updateDrive() {
        switch (state) {
            case -1:
                // Each axis eases by 256 per frame toward -768 or 768, 3 pixels per frame, while
                // its key is held (left 2, right 4, up 1, down 8) and toward 0 when released.
                if ((GameScreen.keyState & 2) != 0) {
                    velocityX = moveToward(velocityX, -768, 256);
                } else if ((GameScreen.keyState & 4) != 0) {
                    velocityX = moveToward(velocityX, 768, 256);
                } else {
                    velocityX = moveToward(velocityX, 0, 256);
                }
                if ((GameScreen.keyState & 1) != 0) {
                    velocityY = moveToward(velocityY, -768, 256);
                } else if ((GameScreen.keyState & 8) != 0) {
                    velocityY = moveToward(velocityY, 768, 256);
                } else {
                    velocityY = moveToward(velocityY, 0, 256);
                }
                // Kept within the screen width and a vertical band from 27 pixels (6912) to
                // screenHeight - 129 pixels.
                x = clamp(x, 0, GameScreen.screenWidth << 8);
                y = clamp(y, 6912, (GameScreen.screenHeight - 129) << 8);
                break;
        }
    }

    /**
     * Actor 49 - state entry
     */
    private void updateChase() {
        switch (state) {
            // Entries: -1 attaches to the player as child, 1 (fired) takes the player's owner as
            // target and detaches, 8 shows the hit frame.
            case -1:
                sprite.setFrame(0);
                owner = LevelScene.player;
                LevelScene.player.child = this;
                LevelScene.player.alignChild();
                break;
            case 1:
                owner = LevelScene.player.owner;
                LevelScene.player.child = null;
                break;
            case 8:
                sprite.setFrame(1);
                break;
        }
    }

    /**
     * Actor 49 - swaps places with its owner and pulls toward the target.
     */
    private void updateReel() {
        // Fires when the player enters state 1: startX/startY become the target's position and the
        // target's startX/startY get the launch point, which the frame choice below reads.
        if (state == -1 && LevelScene.player.state == 1) {
            setState(1);
            startX = owner.x;
            startY = owner.y;
            owner.startX = x;
            owner.startY = y;
        }
        switch (state) {
            case -1:
                return;
            case 1:
                // Hit test against the owner of the player's owner.
                if (collidesWith(LevelScene.player.owner.owner)) {
                    setState(8);
                } else {
                    // Pick a frame from the remaining vertical distance
                    int frame = 4 - ((1280 * Math.abs(y - startY) / Math.abs(owner.startY - startY)) >> 8);
                    // Remaining vertical distance as a fraction of the whole flight, times 1280 >>
                    // 8 = 5, subtracted from 4: at launch 4 - 5 = -1, clamped to 0; halfway 4 - 2
                    // = 2; near the target 4.
                    if (frame < 0) {
                        frame = 0;
                    }
                    if (frame > 4) {
                        frame = 4;
                    }
                    sprite.setAnimation(frame);
                }
                // Closes an eighth of the remaining distance each frame; the 1-pixel finish test
                // below ends the flight before that step shrinks to 0.
                x = moveToward(x, startX, Math.abs(startX - x) >> 3);
                y = moveToward(y, startY, Math.abs(startY - y) >> 3);
                if ((Math.abs(startX - x) >> 8) <= 1 && (Math.abs(startY - y) >> 8) <= 1) {
                    unlink();
                    return;
                }
                break;
            case 8:
                // Hit: removes itself, deals 1 damage without knockback and puts the hit actor
                // into state 8.
                unlink();
                LevelScene.player.owner.owner.damage(1, false, 0);
                LevelScene.player.owner.owner.setState(8);
                break;
        }
    }

    /**
     * Actor 50 - state entry
     */
    private void enterTargetState() {
        // Target entries: -1 and 1 fall through to store the current position as the wander goal,
        // so the next update picks a new random goal. 8 (hit) advances the sprite sequence and
        // returns to 1, and from sequence 2 on the target starts leaving (5).
        switch (state) {
            case -1:
                sprite.setFrame(0);
                break;
            case 1:
                break;
            case 5:
                counter = 0;
                return;
            case 8:
                if (sprite.sequence < 2) {
                    sprite.setFrame(sprite.sequence + 1);
                    setState(1);
                    return;
                }
                setState(5);
                return;
            default:
                return;
        }
        startX = x;
        startY = y;
    }

    /**
     * Actor 50 - wanders to random points; in state 5 speeds up and leaves.
     */
    private void updateWander() {
        sprite.advance();
        // Reaching the goal on an axis picks a new random goal on that axis; facing flag 0x01 is
        // cleared when heading left and set otherwise.
        if (x == startX) {
            startX = GameScreen.randomRange(0, GameScreen.screenWidth << 8);
            if (x > startX) {
                flags &= ~0x01;
            } else {
                flags |= 0x01;
            }
        }
        if (y == startY) {
            // 6912 is 27 pixels, the same band as updateDrive.
            startY = GameScreen.randomRange(6912, (GameScreen.screenHeight - 129) << 8);
        }
        int speed;
        if (state == 5) {
            // Leaving: speed grows by one pixel per frame every 8 frames, so counter 17 gives 576
            // + 512 = 1088 and counter 40 gives 1856; then the goal becomes two screen widths
            // right and the stage 6 transition starts once off screen.
            speed = 576 + ((counter >> 3) << 8);
            if (counter < 40) {
                counter++;
            } else {
                startX = GameScreen.screenWidth << 8 << 1;
                if (!isOnScreen()) {
                    GameScreen.nextState = 5;
                    GameScreen.stage = 6;
                    GameScreen.fadeHeight = 0;
                    return;
                }
            }
        } else {
            speed = 576;
        }
        // Both axes move by the same step without overshooting, so diagonal moves are faster than
        // straight ones.
        x = moveToward(x, startX, speed);
        y = moveToward(y, startY, speed);
    }

    /**
     * Actor 51 - state entry
     */
    private void updateApproach() {
        switch (state) {
            case -1:
                sprite.setFrame(0);
                break;
        }
    }

    /**
     * Actor 51 - per-frame update
     */
    private void updateContact() {
        switch (state) {
            case -1:
                // Contact with owner starts state 8, which plays its animation once and then
                // enters 5.
                if (collidesWith(owner)) {
                    setState(8);
                }
                break;
            case 8:
                if (sprite.frameIndex < sprite.frameCount - 1) {
                    sprite.advance();
                    return;
                }
                setState(5);
                break;
        }
    }

    /**
     * Actor 52 - state entry; state 5 decides whether this racer finished first.
     */
    private void enterRunnerState() {
        switch (state) {
            // Runner entries: -1 sets up and enters 1, whose frameCount reset times the hint at
            // frame 10.
            case -1:
                sprite.setFrame(0);
                setState(1);
                phase = 1;
                velocityX = 1536;
                counter = 0;
                break;
            case 1:
                LevelScene.frameCount = 0;
                break;
            case 5: {
                // Win check: stats[5] starts at 1 and drops to 0 if any Actor53 has covered more
                // distance from its start than this runner; the do/while visits each via
                // findNextOfSameType. Then the type-33 actor holds its pose (state 2).
                Actor other = LevelScene.findByType(53);
                LevelScene.stats[5] = 1;
                do {
                    if (other.x - other.startX > x - startX) {
                        LevelScene.stats[5] = 0;
                    }
                } while ((other = LevelScene.findNextOfSameType(other)) != null);
                LevelScene.findByType(33).setState(2);
                velocityY = 0;
                LevelScene.frameCount = 0;
                break;
            }
        }
    }

    /**
     * Actor 52 - keyboard-controlled race with boost.
     */
    private void updateRunner() {
        switch (state) {
            case -1:
                return;
            case 1: {
                if (LevelScene.frameCount == 10) {
                    GameScreen.showBox(GameScreen.loadText(62), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                }
                sprite.advance();
                // Boost: holding key bit 4 drains stats[4] by 3 per frame for 2304, 9 pixels per
                // frame, while any is left; otherwise it refills by 1 per frame at 1536, so a full
                // bar boosts about 33 frames and refills in 100.
                if ((GameScreen.keyState & 4) != 0) {
                    LevelScene.stats[4] = moveToward(LevelScene.stats[4], 0, 3);
                    if (LevelScene.stats[4] > 0) {
                        velocityX = 2304;
                    } else {
                        velocityX = 1536;
                    }
                } else {
                    LevelScene.stats[4] = moveToward(LevelScene.stats[4], 100, 1);
                    velocityX = 1536;
                }
                // The speed bar eases by 4 per frame toward speed as a percentage of 2304: 1536
                // gives 66, 2304 gives 100.
                LevelScene.stats[2] = moveToward(LevelScene.stats[2], velocityX * 100 / 2304, 4);
                // Up and down move 6 pixels per frame, kept in the band screenHeight - 40 to
                // screenHeight - 5 pixels checked on the fixed-point next position.
                if ((GameScreen.keyState & 1) != 0) {
                    velocityY = -1536;
                } else if ((GameScreen.keyState & 8) != 0) {
                    velocityY = 1536;
                } else {
                    velocityY = 0;
                }
                int nextY = y + velocityY;
                if (nextY >= (GameScreen.screenHeight - 40) << 8 && nextY <= (GameScreen.screenHeight - 5) << 8) {
                    break;
                }
                velocityY = 0;
                break;
            }
            case 5: {
                sprite.advance();
                // At frameCount 10 the win or lose message shows, a loss costing a life; after
                // that a win starts the stage 3 transition and a loss clears stats[5] and asks for
                // a reset.
                if (LevelScene.frameCount == 10) {
                    if (LevelScene.stats[5] == 1) {
                        GameScreen.showBox(GameScreen.loadText(23), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                        return;
                    }
                    GameScreen.loseLife();
                    GameScreen.showBox(GameScreen.loadText(24), GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, true);
                    return;
                }
                if (LevelScene.frameCount > 10) {
                    if (LevelScene.stats[5] == 1) {
                        GameScreen.nextState = 5;
                        GameScreen.stage = 3;
                        GameScreen.fadeHeight = 0;
                        return;
                    }
                    LevelScene.stats[5] = 0;
                    LevelScene.needsReset = true;
                }
                break;
            }
        }
    }

    /**
     * Actor 53 - state entry
     */
    private void updateWait() {
        switch (state) {
            case -1:
                // Racer setup: frame from counter, a random animation, then state 1 at 6 pixels
                // per frame.
                sprite.setFrame(counter);
                sprite.setAnimation(GameScreen.randomRange(0, 5));
                setState(1);
                phase = 1;
                counter = 0;
                break;
            case 1:
                baseSpeed = 1536;
                velocityX = 1536;
                break;
        }
    }

    /**
     * Actor 53 - runs at randomly changing speeds near the player.
     */
    private void updateRun() {
        switch (state) {
            case -1:
                return;
            case 1:
                sprite.advance();
                // At its target speed the racer holds for counter frames, then picks a new target
                // in 1344..2112 and a new hold of 10..30 frames; otherwise it approaches the
                // target by 192 per frame.
                if (velocityX == baseSpeed) {
                    if (counter <= 0) {
                        baseSpeed = GameScreen.randomRange(1344, 2112);
                        counter = GameScreen.randomRange(10, 30);
                    } else {
                        counter--;
                    }
                } else {
                    velocityX = moveToward(velocityX, baseSpeed, 192);
                }
                // Kept between 75 pixels behind and 37.5 pixels ahead of the player.
                x = clamp(x, LevelScene.player.x - 19200, LevelScene.player.x + 9600);
                break;
        }
    }

    /**
     * Actor 54 - state entry
     */
    private void enterPostState() {
        switch (state) {
            case -1:
                flags |= 2;
                break;
            case 0:
                // Counts a pass in stats[5] unless the post still sits at its spawn x, so the
                // first pass at the spawn point is not counted.
                if (x != startX) {
                    LevelScene.stats[5]++;
                }
                break;
        }
    }

    /**
     * Actor 54 - counts when passed by the player, then moves ahead by score.
     */
    private void updatePost() {
        switch (state) {
            case -1:
                // A pass by the player moves to 0; once off screen the post jumps ahead by score,
                // a fixed-point distance, and waits for the next pass.
                if (LevelScene.player.x > x) {
                    setState(0);
                }
                break;
            case 0:
                if (!isOnScreen()) {
                    x += score;
                    setState(-1);
                }
                break;
        }
    }

    /**
     * Compute the car pitch angle in degrees.
     *
     * <p>Divides vertical speed by horizontal velocity, scaled by 100, then
     * searches a threshold table to find the index. The returned angle is 10 *
     * (index + 1). If the actor is descending (velocityY > 0), negates the
     * final result.</p>
     *
     * @return  tilt angle in degrees (0..90), negated if descending
     */
    private int computeTilt() {
        // Ratio is |velocityY| * 100 / velocityX and the loop picks the highest threshold reached.
        // Example: velocityX 3164 and velocityY -3164 give ratio 100, threshold 84 at index 4, so
        // 50. Any ratio of 0 or more matches at least index 0 and gives 10; a negative velocityX
        // gives a negative ratio, no match and 0.
        int ratio = 567; // default when velocityX is zero
        if (velocityX != 0) {
            ratio = (Math.abs(velocityY) * 100) / velocityX;
        }

        // Search threshold table (descending from 567 to 0)
        int angle = 0;
        for (int i = THRESHOLDS.length - 1; i >= 0; i--) {
            if (ratio >= THRESHOLDS[i]) {
                angle = (i + 1) * 10;
                break;
            }
        }

        // If descending, negate
        if (velocityY > 0) {
            // Positive velocityY is downward, so a falling actor gets a negative tilt.
            angle = -angle;
        }
        return angle;
    }
}
