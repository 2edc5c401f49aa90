/*
 * Plays each event with a scripted Player that chooses a key each frame from the live actors. play
 * presses that key, or fire while a message box is showing, and reports whether the event
 * restarted after a life was lost. Winning tests check for state 5 and the next story's stage.
 * Losing tests check that the event restarted, that the stage did not change and that lives is 3.
 */
package Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The six events played with keys, to a win (the next story) and to a loss (a life lost, the event reset)
public class EventsTest {
    // Plays until the event ends, or starts again after a lost life: then returns true
    private static boolean play(Player player) throws Exception {
        // lost records the player actor at the moment lives changes. When LevelScene.player later
        // becomes a different actor, the event has been reset. The loop stops after 20000 presses
        // or once the state leaves 4.
        int lives = GameScreen.lives;
        Actor lost = null;
        for (int i = 0; i < 20000 && Phone.state() == 4; i++) {
            if (lost == null && GameScreen.lives != lives) {
                lost = LevelScene.player;
            }
            if (lost != null && lost != LevelScene.player) {
                return true;
            }
            Phone.press(GameScreen.boxVisible ? Phone.FIRE : player.key(LevelScene.player));
        }
        return false;
    }

    private interface Player {
        int key(Actor me);
    }

    // Fire while the marker is in the timing window (up to a count of hits), at the line once past
    // x (never when x is -1), and when the angle indicator is in the middle
    private static Player thrower(final int hits, final int lineX) {
        return new Player() {
            int hit;

            public int key(Actor me) {
                Actor window = LevelScene.findByType(29);
                // A hit is counted only when the player is in state 1, a type-29 actor exists, its
                // sprite is on frame 1 and its owner is in state 1.
                if (me.state == 1 && hit < hits && window != null && window.sprite.frameIndex == 1 && window.owner.state == 1) {
                    hit++;
                    return Phone.FIRE;
                }
                if (me.state == 1) {
                    // While the player is in state 1 and no type-29 actor exists, the hit count
                    // goes back to 0, so each run-up starts counting from zero.
                    hit = window == null ? 0 : hit;
                }
                // Actor positions carry 8 fractional bits, so x >> 8 gives pixels. Because &&
                // binds tighter than ||, this fires either past lineX in state 9 or in state 0
                // once stats[1] is 4 after frame 2.
                return me.state == 9 && lineX >= 0 && me.x >> 8 > lineX
                        || me.state == 0 && LevelScene.stats[1] == 4 && LevelScene.frameCount > 2 ? Phone.FIRE : 0;
            }
        };
    }

    // The actor's colour at its anchor, less a lift, and whether the HUD shows at the top right
    private static void assertDrawn(Actor actor, int lift, int colour, boolean hud) {
        // Runs one frame first so the buffer shows the current state.
        Phone.frames(1);
        if (actor != null) {
            // Converts the anchor to pixels, then to screen space by subtracting the camera
            // position.
            assertEquals(colour, Phone.pixel((actor.x >> 8) - LevelScene.cameraX, (actor.y >> 8) - LevelScene.cameraY - lift));
        }
        assertEquals(hud, Phone.pixel(170, 2) == 0x5a3c1e);
    }

    private static void assertWon(int story) throws Exception {
        assertEquals(5, Phone.state());
        assertEquals(story, GameScreen.stage);
    }

    private static void assertLost(boolean reset, int stage) throws Exception {
        assertTrue(reset);
        assertEquals(stage, GameScreen.stage);
        assertEquals(3, GameScreen.lives);
    }

    @Test
    public void javelinQualifiesWithTheRecordAndAnExtraLife() throws Exception {
        Phone.play(0);
        // Starting with 2 lives shows the qualifying throw's extra life: the event is won with 3.
        GameScreen.lives = 2;
        play(thrower(12, 1500));
        assertWon(2);
        assertEquals(3, GameScreen.lives);
    }

    @Test
    public void javelinFoulsCostTheTriesThenALife() throws Exception {
        Phone.play(0);
        // lineX -1 never fires at the line, so each try fouls.
        assertLost(play(thrower(12, -1)), 0);
    }

    @Test
    public void footRaceWonWithASprintAtTheEnd() throws Exception {
        Phone.play(5);
        play(new Player() {
            public int key(Actor me) {
                return me.x >> 8 > 8900 ? Phone.RIGHT : 0;
            }
        });
        assertWon(3);
    }

    @Test
    public void footRaceIsJudgedOnTheDistanceFromEachStart() throws Exception {
        Phone.play(5);
        // the rival starts 7.5 pixels (1920) ahead: a pixel further along it beats the player, level it doesn't
        Actor rival = LevelScene.findByType(53);
        // The rival begins 1920 (7.5 pixels) ahead, and 256 more puts it one pixel further along.
        // setState(5) is called at once here, and stats[5] must stay 0.
        rival.x = LevelScene.player.x + 1920 + 256;
        LevelScene.player.setState(5);
        assertEquals(0, LevelScene.stats[5]);
        rival.x = LevelScene.player.x + 1920;
        LevelScene.player.setState(5);
        play(nothing());
        assertWon(3);
    }

    @Test
    public void footRaceLostWithoutSprinting() throws Exception {
        Phone.play(5);
        assertLost(play(nothing()), 5);
    }

    @Test
    public void hammerQualifiesAfterAFastRunUp() throws Exception {
        Phone.play(2);
        play(thrower(12, 230));
        assertWon(4);
    }

    @Test
    public void hammerShortThrowsDoNotQualify() throws Exception {
        Phone.play(2);
        // Only 5 timed hits, too few for the throw to qualify.
        assertLost(play(thrower(5, 230)), 2);
    }

    @Test
    public void longJumpQualifiesAfterAFastRun() throws Exception {
        Phone.play(1);
        // Checks the colour 16 pixels above the player's anchor, and that the HUD is shown.
        assertDrawn(LevelScene.player, 16, 0x3c3cdc, true);
        play(thrower(12, 1480));
        assertWon(5);
    }

    @Test
    public void longJumpsShortOfTheLineCostTheTriesThenALife() throws Exception {
        Phone.play(1);
        // no run-up hits, off at the first chance, at the steepest angle
        assertLost(play(new Player() {
            public int key(Actor me) {
                // Fires in every state-9 frame. In state 0 it fires only while stats[1] is 8 and
                // fewer than 10 frames have passed.
                return me.state == 9 || me.state == 0 && LevelScene.stats[1] == 8 && LevelScene.frameCount < 10 ? Phone.FIRE : 0;
            }
        }), 1);
    }

    @Test
    public void throwsGoOnWhenFireMeetsTheEndOfTheAim() throws Exception {
        Phone.play(2);
        assertLost(play(aimRunsOut(thrower(5, 230))), 2);
        Phone.play(1);
        Player jumper = aimRunsOut(thrower(12, 1480));
        // Presses keys until the player reaches state 5 or 2000 presses pass.
        for (int i = 0; i < 2000 && LevelScene.player.state != 5; i++) {
            Phone.press(GameScreen.boxVisible ? Phone.FIRE : jumper.key(LevelScene.player));
        }
        // launched once, at full speed: well past 2 metres
        assertTrue(LevelScene.stats[5] > 200);
    }

    // Fire on the frame that the aim's time runs out
    private static Player aimRunsOut(final Player thrower) {
        return new Player() {
            public int key(Actor me) {
                // Outside state 0 the wrapped thrower decides. In state 0 this fires only on frame
                // 54.
                return me.state != 0 ? thrower.key(me) : LevelScene.frameCount == 54 ? Phone.FIRE : 0;
            }
        };
    }

    @Test
    public void marksAreShownInMetres() throws Exception {
        // Marks are in hundredths: 5 gives "0.05" and 100 gives "1.00".
        assertEquals("1.00", GameScreen.formatDecimal(100));
        assertEquals("0.05", GameScreen.formatDecimal(5));
        assertEquals("0.42", GameScreen.formatDecimal(42));
    }

    @Test
    public void longJumpFoulsCostALife() throws Exception {
        Phone.play(1);
        assertLost(play(thrower(12, -1)), 1);
    }

    @Test
    public void targetHitThreeTimesFliesAway() throws Exception {
        Phone.play(4);
        Phone.press(Phone.FIRE);
        assertDrawn(LevelScene.findByType(50), 0, 0x785a3c, false);
        play(new Player() {
            public int key(Actor me) {
                Actor sight = LevelScene.findByType(48);
                Actor target = LevelScene.findByType(50);
                // 512 is 2 pixels of tolerance. The sight is moved until it is within that
                // distance of the target on both axes, then fire is pressed.
                if (sight.x < target.x - 512) {
                    return Phone.RIGHT;
                }
                if (sight.x > target.x + 512) {
                    return Phone.LEFT;
                }
                if (sight.y < target.y - 512) {
                    return Phone.DOWN;
                }
                return sight.y > target.y + 512 ? Phone.UP : Phone.FIRE;
            }
        });
        assertWon(6);
    }

    @Test
    public void chariotRaceWonBySprintingPastTheRomans() throws Exception {
        Phone.play(3);
        // With a null actor only the HUD is checked: here it must be shown.
        assertDrawn(null, 0, 0, true);
        play(new Player() {
            public int key(Actor me) {
                // Presses right when stats[4] is over 30 or stats[5] equals 4, and otherwise
                // presses nothing.
                return LevelScene.stats[4] > 30 || LevelScene.stats[5] == 4 ? Phone.RIGHT : 0;
            }
        });
        assertWon(7);
    }

    @Test
    public void chariotRaceLostWithoutTheWhip() throws Exception {
        Phone.play(3);
        assertLost(play(nothing()), 3);
    }

    private static Player nothing() {
        return new Player() {
            public int key(Actor me) {
                return 0;
            }
        };
    }
}
