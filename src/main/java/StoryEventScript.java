/**
 * Checks on each call whether the hero stands at a trigger position for the current map while
 * facing the required way, and if so queues an event or shows dialogue through
 * GameCanvas.instance. onUpdate reads the hero's tile column and row and switches on
 * GameCanvas.camera.mapId. Inside each map it tests an else-if chain of tiles, row or column
 * bands, facing values and, on some maps, worldY, so at most one branch runs per call. A few maps
 * gate a branch on GameCanvas.player.counters[1] and, when blocked, show a line of text and change
 * facing instead of queueing. Maps 15 and 16 take their queued arguments from the static
 * eventParams array, which must hold at least five entries before those maps update.
 */
public final class StoryEventScript extends Hero {
    /**
     * Keeps no state of its own between calls. Whether a branch fires depends only on the tile,
     * facing, mapId, counters[1] and eventParams at that moment. Because each case is one else-if
     * chain ending in break, the first matching branch wins and the rest are skipped.
     */
    public final void onUpdate() {
        // col and row are the hero's tile-grid position from Hero. Most tests compare them to
        // exact tiles or to edge values such as 0, 13, 14, 18 or 19, while a few compare worldY
        // directly.
        int col = getTileX();
        int row = getTileY();
        // mapId picks the set of triggers. A value with no case label, for example 31 or 38,
        // matches nothing, so the call does nothing.
        switch (GameCanvas.camera.mapId) {
            // The seven branches of this case don't overlap. Each pins a different row or column
            // band, and row 3 alone carries three separate column groups: 3–5, 14–16 and 19–21.
            case 1: 
                if (row < 1 && (col == 11 || col == 12) && facing == 0) {
                    // The first argument 3 is also a case label here. Case 3's own facing==1
                    // branch queues with first argument 1, so the two cases link to each other.
                    GameCanvas.instance.queueEvent(3, 7, 12, 10, 17, 0);
                } else if (col < 2 && row > 9 && row < 13 && facing == 2) {
                    GameCanvas.instance.queueEvent(2, 11, 1, 14, 6, 2);
                } else if (col > 21 && row > 9 && row < 13 && facing == 3) {
                    GameCanvas.instance.queueEvent(6, 0, 4, 1, 9, 3);
                } else if ((col == 4 || col == 3 || col == 5) && row == 3 && facing == 0) {
                    GameCanvas.instance.queueEvent(7, 1, 8, 4, 13, 0);
                } else if (row == 12 && (col == 11 || col == 12) && facing == 0) {
                    // The three row-3 branches and this one share the trailing arguments (1, 8, 4,
                    // 13, 0) and differ only in the first value: 7, 8, 15 or 16.
                    GameCanvas.instance.queueEvent(8, 1, 8, 4, 13, 0);
                } else if ((col == 15 || col == 14 || col == 16) && row == 3 && facing == 0) {
                    GameCanvas.instance.queueEvent(15, 1, 8, 4, 13, 0);
                } else if ((col == 20 || col == 19 || col == 21) && row == 3 && facing == 0) {
                    GameCanvas.instance.queueEvent(16, 1, 8, 4, 13, 0);
                }
                break;
            case 2: 
                // col <= 4 has no lower bound, so every column up to 4 on row 7 triggers when
                // facing is 0.
                if (col <= 4 && row == 7 && facing == 0) {
                    GameCanvas.instance.queueEvent(30, 2, 8, 5, 13, 0);
                } else if (col == 14 && facing == 3) {
                    // While counters[1] is exactly 4 this exit is blocked. The dialogue is shown,
                    // and facing is set to 2 so the facing==3 test fails on later calls and the
                    // text is not shown again until the hero faces 3 once more.
                    if (GameCanvas.player.counters[1] == 4) {
                        GameCanvas.instance.showText("刘邦：Y身上都湿透了，还是到西边小屋暖暖身子吧！", true);
                        facing = 2;
                    } else {
                        // Any other counter value, below or above 4, lets the hero through.
                        GameCanvas.instance.queueEvent(1, 0, 6, 1, 11, 3);
                    }
                }
                break;
            case 3: 
                // row > 17 has no upper bound, so every row past 17 in columns 9–11 triggers when
                // facing is 1.
                if (col > 8 && col < 12 && row > 17 && facing == 1) {
                    GameCanvas.instance.queueEvent(1, 8, 0, 11, 1, 1);
                } else if ((col == 6 || col == 7) && row < 1 && facing == 0) {
                    GameCanvas.instance.queueEvent(4, 2, 13, 5, 18, 0);
                }
                break;
            case 4: 
                // Columns 5–6 past row 18 lead back to case 3, whose top branch in columns 6–7
                // leads here.
                if ((col == 5 || col == 6) && row > 18 && facing == 1) {
                    GameCanvas.instance.queueEvent(3, 4, 0, 7, 1, 1);
                } else if (col > 3 && col < 7 && row < 3 && facing == 0) {
                    GameCanvas.instance.queueEvent(5, 3, 9, 6, 14, 0);
                }
                break;
            case 5: 
                // This single exit returns to case 4, which reaches this map from columns 4–6
                // below row 3.
                if ((col == 6 || col == 7) && row > 13 && facing == 1) {
                    GameCanvas.instance.queueEvent(4, 2, 0, 5, 3, 1);
                }
                break;
            case 6: 
                // Column 0 or 1 on rows 9–10 queues 1. Case 1's col > 21 branch queues 6, closing
                // the loop.
                if (col < 2 && (row == 9 || row == 10) && facing == 2) {
                    GameCanvas.instance.queueEvent(1, 19, 6, 22, 11, 2);
                } else if ((col == 11 || col == 10 || col == 12) && row == 2 && facing == 0) {
                    GameCanvas.instance.queueEvent(11, 6, 14, 9, 19, 0);
                }
                break;
            case 7: 
                if ((col == 4 || col == 5) && row == 13 && facing == 1) {
                    GameCanvas.instance.queueEvent(1, 1, 0, 4, 3, 1);
                }
                break;
            case 8: 
                if ((col == 4 || col == 5) && row == 13 && facing == 1) {
                    // At counters[1] == 9 this exit is refused with dialogue, and facing becomes 0
                    // so the facing==1 test stops matching. Case 9 runs the same check with
                    // different text, so at that value the hero can't leave either map through its
                    // row-13 exit.
                    if (GameCanvas.player.counters[1] == 9) {
                        GameCanvas.instance.showText("刘邦：到后院去找找吧！", true);
                        facing = 0;
                    } else {
                        GameCanvas.instance.queueEvent(1, 7, 7, 11, 13, 1);
                    }
                } else if ((col == 2 || col == 3) && row == 2 && facing == 0) {
                    // Columns 2–3 at row 2 lead to 9, and case 9's row-13 exit queues 8 when not
                    // blocked.
                    GameCanvas.instance.queueEvent(9, 1, 8, 4, 13, 0);
                }
                break;
            case 9: 
                if ((col == 4 || col == 5) && row == 13 && facing == 1) {
                    if (GameCanvas.player.counters[1] == 9) {
                        GameCanvas.instance.showText("刘邦：还是在后院找找人吧！", true);
                        facing = 0;
                    } else {
                        // Only reached when counters[1] is not 9. The target is case 8, and its
                        // arguments differ from those case 8 itself uses.
                        GameCanvas.instance.queueEvent(8, 0, 0, 3, 3, 1);
                    }
                } else if ((col == 2 || col == 1 || col == 3) && row < 4 && facing == 0) {
                    // row < 4 accepts rows 0 to 3 in columns 1–3.
                    GameCanvas.instance.queueEvent(10, 1, 8, 4, 13, 0);
                }
                break;
            case 10: 
                if ((col == 4 || col == 5) && row == 13 && facing == 1) {
                    GameCanvas.instance.queueEvent(9, 0, 0, 2, 3, 1);
                }
                break;
            case 11: 
                // Columns 8–9 at row 19 lead back to case 6, whose columns 10–12 at row 2 lead
                // here.
                if ((col == 8 || col == 9) && row == 19 && facing == 1) {
                    GameCanvas.instance.queueEvent(6, 8, 0, 11, 2, 1);
                } else if ((col == 3 || col == 4) && row < 2 && facing == 0) {
                    GameCanvas.instance.queueEvent(12, 0, 14, 3, 19, 0);
                }
                break;
            case 12: 
                if ((col == 3 || col == 4) && row == 19 && facing == 1) {
                    GameCanvas.instance.queueEvent(11, 0, 0, 3, 2, 1);
                } else if (col == 3 && row == 5) {
                    GameCanvas.instance.queueEvent(13, 13, 12, 16, 17, 2);
                }
                break;
            case 13: 
                // Like the tile in case 12, column 17, row 17 triggers whatever the facing and
                // leads back to 12.
                if (col == 17 && row == 17) {
                    GameCanvas.instance.queueEvent(12, 0, 0, 3, 6, 1);
                } else if ((col == 9 || col == 10) && row < 2 && facing == 0) {
                    GameCanvas.instance.queueEvent(14, 6, 13, 9, 18, 0);
                }
                break;
            case 14: 
                // Only this branch queues anything in case 14. Standing on column 10, row 3
                // matches the next test, which does nothing.
                if ((col == 9 || col == 10) && row == 19 && facing == 1) {
                    GameCanvas.instance.queueEvent(13, 3, 0, 9, 2, 1);
                } else if (col == 10 && row == 3) {
                }
                break;
            case 15: 
                // The five values come from eventParams at the moment of the call, not from
                // constants. Several cases (1, 32, 33, 42, 51, 58, 74) queue 15 or 16, and all of
                // them can share this single exit. The array must be non-null and hold at least
                // five entries, or the reads throw NullPointerException or
                // ArrayIndexOutOfBoundsException.
                if ((col == 4 || col == 5) && row == 13 && facing == 1) {
                    GameCanvas.instance.queueEvent(eventParams[0],
                        eventParams[1], eventParams[2], eventParams[3], eventParams[4], 1);
                }
                break;
            case 16: 
                // Same exit as case 15. It reads the same shared eventParams, so both maps return
                // wherever the array currently points.
                if ((col == 4 || col == 5) && row == 13 && facing == 1) {
                    GameCanvas.instance.queueEvent(eventParams[0],
                        eventParams[1], eventParams[2], eventParams[3], eventParams[4], 1);
                }
                break;
            case 17: 
                // No row test: column 0 with facing 2 triggers on any row.
                if (col == 0 && facing == 2) {
                    GameCanvas.instance.queueEvent(18, 11, 6, 14, 11, 2);
                } else if ((col == 5 || col == 6 || col == 7) && row == 2 && facing == 0) {
                    GameCanvas.instance.queueEvent(24, 1, 8, 4, 13, 0);
                } else if ((col == 17 || col == 18) && (row == 16 || row == 15 || row == 17) && facing == 3) {
                    GameCanvas.instance.queueEvent(29, 0, 3, 0, 8, 3);
                }
                break;
            case 18: 
                if (col == 14 && facing == 3) {
                    GameCanvas.instance.queueEvent(17, 0, 12, 0, 17, 3);
                } else if (row == 0 && facing == 0) {
                    GameCanvas.instance.queueEvent(19, 3, 9, 6, 14, 0);
                }
                break;
            case 19: 
                if (row == 14 && facing == 1) {
                    GameCanvas.instance.queueEvent(18, 0, 0, 3, 2, 1);
                } else if (row == 0 && facing == 0) {
                    GameCanvas.instance.queueEvent(20, 2, 9, 5, 14, 0);
                } else if (col == 0 && facing == 2) {
                    // counters[1] below 24 refuses this path with dialogue and turns the hero to
                    // facing 3, so the facing==2 test fails on later calls. For example, a value
                    // of 23 shows the text, while 24 or more queues 23.
                    if (GameCanvas.player.counters[1] < 24) {
                        GameCanvas.instance.showText("刘邦：这是上山的路，应该不是这里！", true);
                        facing = 3;
                    } else {
                        GameCanvas.instance.queueEvent(23, 11, 3, 14, 8, 2);
                    }
                }
                break;
            case 20: 
                if ((col == 5 || col == 6) && row == 14 && facing == 1) {
                    // Columns 5–6 at row 14 return to 19. Case 19 reaches this map from any column
                    // of row 0.
                    GameCanvas.instance.queueEvent(19, 9, 0, 12, 2, 1);
                } else if (col == 4 && row == 3 && facing == 0) {
                    GameCanvas.instance.queueEvent(21, 3, 9, 6, 14, 0);
                }
                break;
            case 21: 
                // Columns 2 through 8 at row 14 lead back to case 20.
                if (col > 1 && col < 9 && row == 14 && facing == 1) {
                    GameCanvas.instance.queueEvent(20, 1, 0, 4, 4, 1);
                } else if (col > 4 && col < 8 && row < 2 && facing == 0) {
                    GameCanvas.instance.queueEvent(22, 4, 9, 7, 14, 0);
                }
                break;
            case 22: 
                // Columns 6 through 9 at row 14 return to 21.
                if (col > 5 && col < 10 && row == 14 && facing == 1) {
                    GameCanvas.instance.queueEvent(21, 3, 0, 6, 2, 1);
                }
                break;
            case 23: 
                // Column 14 with facing 3 triggers on any row. The left exit below only accepts
                // rows 8–9.
                if (col == 14 && facing == 3) {
                    GameCanvas.instance.queueEvent(19, 0, 2, 0, 7, 3);
                } else if (col == 0 && row > 7 && row < 10 && facing == 2) {
                    GameCanvas.instance.queueEvent(26, 11, 1, 14, 6, 2);
                }
                break;
            case 24: 
                if ((col == 4 || col == 5) && row == 13 && facing == 1) {
                    GameCanvas.instance.queueEvent(17, 3, 0, 6, 2, 1);
                }
                break;
            // Case 25 has no triggers and behaves like a missing label.
            case 25: 
                break;
            case 26: 
                // Both exits of case 26 ignore row, so any tile in column 14 or column 0 with the
                // matching facing triggers.
                if (col == 14 && facing == 3) {
                    GameCanvas.instance.queueEvent(23, 0, 3, 0, 8, 3);
                } else if (col == 0 && facing == 2) {
                    GameCanvas.instance.queueEvent(27, 11, 1, 14, 6, 2);
                }
                break;
            case 27: 
                if (col == 14 && facing == 3) {
                    // Column 14 with facing 3 leads back to 26, and row 0 with facing 0 leads on
                    // to 28.
                    GameCanvas.instance.queueEvent(26, 0, 2, 0, 7, 3);
                } else if (row == 0 && facing == 0) {
                    GameCanvas.instance.queueEvent(28, 3, 9, 6, 14, 0);
                }
                break;
            case 28: 
                // Any column of row 14 with facing 1 returns to 27.
                if (row == 14 && facing == 1) {
                    GameCanvas.instance.queueEvent(27, 0, 0, 3, 2, 1);
                }
                break;
            case 29: 
                if (col == 0 && (row == 7 || row == 8) && facing == 2) {
                    GameCanvas.instance.queueEvent(17, 13, 11, 17, 16, 2);
                }
                break;
            case 30: 
                if ((col == 5 || col == 4) && row == 13 && facing == 1) {
                    // The facing tested is 1, but the last argument passed is 3.
                    GameCanvas.instance.queueEvent(2, 1, 3, 4, 8, 3);
                }
                break;
            case 32: 
                // row == 0 is tested first. At row 0 with facing 0 this branch wins over the later
                // facing==0 branches.
                if (row == 0 && facing == 0) {
                    GameCanvas.instance.queueEvent(62, 3, 10, 7, 14, 0);
                } else if ((col == 10 || col == 11) && row == 18 && facing == 1) {
                    GameCanvas.instance.queueEvent(61, 0, 0, 4, 0, 1);
                } else if (col == 19 && facing == 3) {
                    // Column 19 with facing 3 triggers on any row and leads to 64. Case 64 leads
                    // back here from column 0 below row 9.
                    GameCanvas.instance.queueEvent(64, 0, 8, 0, 12, 3);
                } else if ((col == 13 || col == 12 || col == 14) && worldY < (16 * GameCanvas.camera.tileSize + 12)
                    && worldY > (15 * GameCanvas.camera.tileSize + 12) && facing == 0) {
                    // Reached only when worldY lies strictly between 15*tileSize+12 and
                    // 16*tileSize+12. With a tileSize of 16 that is 252 < worldY < 268, so worldY
                    // 253 to 267 in columns 12–14. The band is one tile tall and offset 12 from
                    // the tile-row boundary, and it scales with camera.tileSize.
                    GameCanvas.instance.queueEvent(15, 1, 8, 4, 13, 0);
                } else if ((col == 5 || col == 6) && worldY < (13 * GameCanvas.camera.tileSize + 12)
                    && worldY > (12 * GameCanvas.camera.tileSize + 12) && facing == 0) {
                    // Same band test one row group higher: 12*tileSize+12 < worldY <
                    // 13*tileSize+12. With a tileSize of 16 that is worldY 205 to 219, in columns
                    // 5–6.
                    GameCanvas.instance.queueEvent(16, 1, 8, 4, 13, 0);
                }
                break;
            case 33: 
                // Column 19 with rows 8–9 leads to 39, and case 39's column-0 exit returns here.
                if (col == 19 && (row == 8 || row == 9) && facing == 3) {
                    GameCanvas.instance.queueEvent(39, 0, 3, 0, 7, 3);
                } else if (col == 0 && (row == 10 || row == 9) && facing == 2) {
                    GameCanvas.instance.queueEvent(34, 10, 5, 14, 9, 2);
                } else if ((col == 6 || col == 5 || col == 7) && row == 13 && facing == 0) {
                    // Cases 33 and 42 queue 15 and 16 with (1, 9, 5, 13, 0), while case 1 uses (1,
                    // 8, 4, 13, 0).
                    GameCanvas.instance.queueEvent(15, 1, 9, 5, 13, 0);
                } else if ((col == 13 || col == 12 || col == 14) && row == 12 && facing == 0) {
                    GameCanvas.instance.queueEvent(16, 1, 9, 5, 13, 0);
                }
                break;
            case 34: 
                if (col == 14 && facing == 3) {
                    // The only exit of case 34, at column 14 on any row.
                    GameCanvas.instance.queueEvent(33, 0, 6, 0, 10, 3);
                }
                break;
            case 35: 
                if (row == 14 && facing == 1) {
                    // Row 14 with facing 1 leads to 63. Case 63 reaches this map from columns 8–9
                    // at row 0.
                    GameCanvas.instance.queueEvent(63, 4, 0, 8, 0, 1);
                } else if ((col == 6 || col == 7) && row == 4 && facing == 0) {
                    // Columns 6–7 at row 4 lead to 36, and case 36's row-13 exit comes back here.
                    GameCanvas.instance.queueEvent(36, 0, 9, 4, 13, 0);
                }
                break;
            case 36: 
                if ((col == 4 || col == 5) && row == 13 && facing == 1) {
                    GameCanvas.instance.queueEvent(35, 2, 0, 6, 4, 1);
                }
                break;
            case 37: 
                // Columns 6–8 at row 13 lead to 33. Case 33 has no branch that queues 37.
                if ((col == 6 || col == 7 || col == 8) && row == 13 && facing == 1) {
                    GameCanvas.instance.queueEvent(33, 5, 0, 9, 3, 1);
                }
                break;
            case 39: 
                if (row == 1 && (col == 2 || col == 3) && facing == 0) {
                    // Row 1 in columns 2–3 goes to 40. Column 0 on any row goes back to 33.
                    GameCanvas.instance.queueEvent(40, 0, 10, 2, 14, 0);
                } else if (col == 0 && facing == 2) {
                    GameCanvas.instance.queueEvent(33, 15, 5, 19, 9, 2);
                }
                break;
            case 40: 
                if (row == 3 && (col == 12 || col == 11) && facing == 0) {
                    // Columns 11–12 at row 3 go on to 41. Any column at row 14 returns to 39.
                    GameCanvas.instance.queueEvent(41, 0, 10, 1, 14, 0);
                } else if (row == 14 && facing == 1) {
                    GameCanvas.instance.queueEvent(39, 0, 0, 2, 1, 1);
                }
                break;
            case 41: 
                // col < 3 includes columns 0 to 2.
                if (col < 3 && row == 14 && facing == 1) {
                    GameCanvas.instance.queueEvent(40, 8, 0, 12, 3, 1);
                }
                break;
            case 42: 
                // Column 1 on rows 12–13 with facing 2 leads to 47, which returns here from column
                // 14.
                if ((row == 12 || row == 13) && col == 1 && facing == 2) {
                    GameCanvas.instance.queueEvent(47, 10, 2, 14, 6, 2);
                } else if ((col == 9 || col == 10 || col == 11) && row == 18 && facing == 1) {
                    GameCanvas.instance.queueEvent(43, 4, 0, 8, 0, 1);
                } else if ((col == 12 || col == 13) && row == 15 && facing == 0) {
                    GameCanvas.instance.queueEvent(15, 1, 9, 5, 13, 0);
                } else if ((col == 6 || col == 5 || col == 7) && (worldY <= 348 && worldY >= 324) && facing == 0) {
                    GameCanvas.instance.queueEvent(16, 1, 9, 5, 13, 0);
                }
                break;
            case 43: 
                if ((col == 7 || col == 8) && row == 0 && facing == 0) {
                    // The facing tested is 0, but the last argument passed is 1.
                    GameCanvas.instance.queueEvent(42, 6, 13, 10, 17, 1);
                } else if (col == 14 && facing == 3) {
                    GameCanvas.instance.queueEvent(46, 0, 3, 0, 7, 3);
                }
                break;
            case 44: 
                if ((col == 6 || col == 7) && row == 1 && facing == 0) {
                    // Columns 6–7 at row 1 go to 46. Columns 7–8 at row 14 go to 45.
                    GameCanvas.instance.queueEvent(46, 4, 10, 8, 14, 0);
                } else if ((col == 7 || col == 8) && row == 14 && facing == 1) {
                    GameCanvas.instance.queueEvent(45, 2, 0, 6, 1, 1);
                }
                break;
            case 45: 
                if (row == 0 && facing == 0) {
                    // As in case 43, facing 0 is tested but 1 is passed last.
                    GameCanvas.instance.queueEvent(44, 3, 9, 7, 13, 1);
                }
                break;
            case 46: 
                // Columns 6 through 9 inclusive at row 14.
                if (col >= 6 && col <= 9 && row == 14 && facing == 1) {
                    GameCanvas.instance.queueEvent(44, 2, 0, 6, 1, 1);
                } else if (col == 0 && facing == 2) {
                    GameCanvas.instance.queueEvent(43, 10, 7, 14, 11, 2);
                }
                break;
            case 47: 
                if ((row == 6 || row == 7 || row == 8) && col == 14 && facing == 3) {
                    GameCanvas.instance.queueEvent(42, 0, 8, 1, 12, 3);
                } else if ((row == 9 || row == 7 || row == 8) && col == 0 && facing == 2) {
                    GameCanvas.instance.queueEvent(48, 10, 7, 14, 11, 2);
                }
                break;
            case 48: 
                if (row == 3 && col == 2 && facing == 0) {
                    GameCanvas.instance.queueEvent(49, 3, 6, 7, 14, 0);
                } else if (col == 14 && facing == 3) {
                    GameCanvas.instance.queueEvent(47, 0, 4, 0, 8, 3);
                }
                break;
            case 49: 
                if ((col == 5 || col == 6 || col == 7) && row == 14 && facing == 1) {
                    GameCanvas.instance.queueEvent(48, 0, 0, 2, 3, 1);
                }
                break;
            case 50: 
                if (row == 0 && facing == 0) {
                    GameCanvas.instance.queueEvent(52, 5, 9, 9, 14, 0);
                } else if (row > 8 && col == 14 && facing == 3) {
                    GameCanvas.instance.queueEvent(51, 0, 7, 0, 11, 3);
                }
                break;
            case 51: 
                if (row > 10 && col == 0 && facing == 2) {
                    GameCanvas.instance.queueEvent(50, 9, 6, 13, 10, 2);
                } else if (row == 8 && (col == 7 || col == 6 || col == 8) && facing == 0) {
                    // Row 8 (columns 6–8) queues 15, and row 4 (columns 9–11) queues 16, with the
                    // shorter (0, 8, 4, 12, 0) arguments.
                    GameCanvas.instance.queueEvent(15, 0, 8, 4, 12, 0);
                } else if (row == 4 && (col == 10 || col == 9 || col == 11) && facing == 0) {
                    GameCanvas.instance.queueEvent(16, 0, 8, 4, 12, 0);
                }
                break;
            case 52: 
                // Columns 7 through 11 inclusive at row 14.
                if (col >= 7 && col <= 11 && row == 14 && facing == 1) {
                    GameCanvas.instance.queueEvent(50, 0, 0, 3, 1, 1);
                } else if (row == 0 && facing == 0) {
                    GameCanvas.instance.queueEvent(53, 3, 10, 7, 14, 0);
                }
                break;
            case 53: 
                if (row == 14 && facing == 1) {
                    GameCanvas.instance.queueEvent(52, 3, 0, 7, 0, 1);
                } else if (row == 0 && facing == 0) {
                    GameCanvas.instance.queueEvent(54, 4, 10, 8, 14, 0);
                }
                break;
            case 55: 
                if (row == 0 && facing == 0) {
                    // The facing tested is 0, but 3 is passed last.
                    GameCanvas.instance.queueEvent(57, 0, 10, 1, 14, 3);
                }
                break;
            case 57: 
                // Columns 0–2 on rows 1–2 with facing 2.
                if (col <= 2 && (row == 1 || row == 2) && facing == 2) {
                    // The NPC state is written before the event is queued, in the same call. The
                    // write relies on indexOfNpc returning an index inside stateFlags.
                    Npc.stateFlags[Npc.indexOfNpc("韩信")] = 26;
                    GameCanvas.instance.queueEvent(58, 4, 5, 8, 9, 1);
                } else if (col > 0 && col < 6 && row > 12 && facing == 2) {
                    GameCanvas.instance.queueEvent(55, 4, 5, 8, 0, 1);
                }
                break;
            case 58: 
                // Column 18 on rows 11–12 leads to 59, and case 59 returns here from column 1 on
                // rows 4–7.
                if ((row == 11 || row == 12) && col == 18 && facing == 3) {
                    GameCanvas.instance.queueEvent(59, 0, 0, 1, 4, 3);
                } else if ((col == 10 || col == 9) && row == 3 && facing == 0) {
                    GameCanvas.instance.queueEvent(68, 3, 9, 7, 13, 0);
                } else if (col <= 3 && row < 5 && facing == 0) {
                    GameCanvas.instance.queueEvent(16, 0, 8, 4, 12, 0);
                } else if ((col == 7 || col == 8 || col == 6) && row == 15 && facing == 0) {
                    GameCanvas.instance.queueEvent(15, 0, 8, 4, 12, 0);
                }
                break;
            case 59: 
                if (col == 14 && facing == 3) {
                    GameCanvas.instance.queueEvent(60, 0, 7, 0, 11, 3);
                } else if (col == 1 && row <= 7 && row > 3 && facing == 2) {
                    GameCanvas.instance.queueEvent(58, 13, 7, 18, 11, 2);
                }
                break;
            case 60: 
                if ((col == 8 || col == 9) && row == 0 && facing == 0) {
                    // Columns 8–9 at row 0 go to 61. Column 0 on any row returns to 59.
                    GameCanvas.instance.queueEvent(61, 7, 10, 11, 14, 0);
                } else if (col == 0 && facing == 2) {
                    GameCanvas.instance.queueEvent(59, 10, 0, 14, 1, 2);
                }
                break;
            case 61: 
                if (row == 0 && facing == 0) {
                    GameCanvas.instance.queueEvent(32, 6, 13, 10, 17, 0);
                } else if ((col == 11 || col == 12) && worldY > (14 * GameCanvas.camera.tileSize + 12) && facing == 1) {
                    GameCanvas.instance.queueEvent(60, 3, 0, 8, 0, 1);
                }
                break;
            case 62: 
                if ((col == 6 || col == 7) && row == 14 && facing == 1) {
                    // Columns 6–7 at row 14 return to 32. Columns 8–9 at row 0 lead to 63.
                    GameCanvas.instance.queueEvent(32, 7, 0, 11, 1, 1);
                } else if ((col == 8 || col == 9) && row == 0 && facing == 0) {
                    GameCanvas.instance.queueEvent(63, 0, 11, 2, 14, 0);
                }
                break;
            case 63: 
                if ((col == 2 || col == 1) && row == 14 && facing == 1) {
                    GameCanvas.instance.queueEvent(62, 5, 0, 9, 0, 1);
                } else if ((col == 8 || col == 9) && row == 0 && facing == 0) {
                    GameCanvas.instance.queueEvent(35, 3, 11, 7, 14, 0);
                }
                break;
            case 64: 
                if ((row == 11 || row == 10) && col == 14 && facing == 3) {
                    // Column 14 on rows 10–11 leads to 65. Column 0 below row 9 returns to 32.
                    GameCanvas.instance.queueEvent(65, 0, 5, 0, 9, 3);
                } else if (row > 9 && col == 0 && facing == 2) {
                    GameCanvas.instance.queueEvent(32, 15, 8, 19, 12, 2);
                }
                break;
            case 65: 
                if (col == 14 && facing == 3) {
                    GameCanvas.instance.queueEvent(66, 0, 7, 0, 11, 3);
                } else if (col == 0 && facing == 2) {
                    // Column 0 on any row with facing 2 returns to 64.
                    GameCanvas.instance.queueEvent(64, 6, 10, 14, 10, 2);
                }
                break;
            case 66: 
                if (row == 3 && col == 12 && facing == 0) {
                    // Column 12, row 3 leads to 67. Column 0 below row 9 returns to 65.
                    GameCanvas.instance.queueEvent(67, 0, 10, 3, 14, 0);
                } else if (row > 9 && col == 0 && facing == 2) {
                    GameCanvas.instance.queueEvent(65, 10, 0, 14, 4, 2);
                }
                break;
            case 67: 
                if ((col == 2 || col == 3 || col == 4) && row == 14 && facing == 1) {
                    GameCanvas.instance.queueEvent(66, 8, 9, 12, 3, 1);
                }
                break;
            case 68: 
                if ((col == 3 || col == 2 || col == 4) && row == 11 && facing == 0) {
                    GameCanvas.instance.queueEvent(71, 0, 9, 3, 13, 0);
                } else if (col >= 6 && col <= 9 && row >= 13 && facing == 1) {
                    GameCanvas.instance.queueEvent(58, 5, 0, 9, 3, 1);
                } else if ((col == 7 || col == 6 || col == 8) && row == 4 && facing == 0) {
                    GameCanvas.instance.queueEvent(69, 0, 9, 4, 13, 0);
                }
                break;
            case 69: 
                if ((col == 4 || col == 5) && row == 13 && facing == 1) {
                    GameCanvas.instance.queueEvent(68, 3, 0, 7, 4, 1);
                } else if (col == 9 && (row == 6 || row == 5) && facing == 3) {
                    GameCanvas.instance.queueEvent(70, 0, 8, 0, 12, 3);
                }
                break;
            case 70: 
                if (col == 0 && (row == 12 || row == 11) && facing == 2) {
                    GameCanvas.instance.queueEvent(69, 4, 1, 9, 5, 2);
                }
                break;
            case 71: 
                // A single tile, column 3 at row 13, returns to 68.
                if (col == 3 && row == 13 && facing == 1) {
                    GameCanvas.instance.queueEvent(68, 0, 7, 3, 11, 1);
                }
                break;
            case 72: 
                if ((col == 4 || col == 5) && row == 13 && facing == 1) {
                    // Columns 4–5 at row 13 lead to 73. Case 73's columns 11–13 at row 9 queue 72.
                    GameCanvas.instance.queueEvent(73, 7, 5, 11, 9, 1);
                }
                break;
            case 73: 
                if ((col == 11 || col == 12 || col == 13) && row == 9 && facing == 0) {
                    GameCanvas.instance.queueEvent(72, 0, 9, 4, 13, 0);
                } else if ((row == 11 || row == 12) && col == 0 && facing == 2) {
                    GameCanvas.instance.queueEvent(74, 10, 9, 14, 13, 2);
                } else if (row == 0 && col == 7 && facing == 0) {
                    GameCanvas.instance.queueEvent(83, 3, 10, 7, 14, 0);
                }
                break;
            case 74: 
                // Columns 6–8 at row 14 lead to 78. Case 78 returns here from columns 0–4 at row
                // 0.
                if (col >= 6 && col <= 8 && row == 14 && facing == 1) {
                    GameCanvas.instance.queueEvent(78, 0, 0, 3, 0, 1);
                } else if ((col == 6 || col == 5 || col == 7) && row == 7 && facing == 0) {
                    GameCanvas.instance.queueEvent(15, 0, 8, 4, 12, 0);
                } else if ((col == 12 || col == 11) && row == 7 && facing == 0) {
                    GameCanvas.instance.queueEvent(16, 0, 8, 4, 12, 0);
                } else if (col == 14 && facing == 3) {
                    GameCanvas.instance.queueEvent(73, 0, 7, 0, 11, 3);
                } else if (col == 0 && facing == 2) {
                    GameCanvas.instance.queueEvent(75, 10, 4, 14, 8, 2);
                }
                break;
            case 75: 
                // col > 7 has no upper bound, so every column from 8 upward at row 14 leads to 76.
                if (col > 7 && row == 14 && facing == 1) {
                    GameCanvas.instance.queueEvent(76, 0, 0, 2, 1, 1);
                } else if (col == 14 && facing == 3) {
                    GameCanvas.instance.queueEvent(74, 0, 9, 0, 13, 3);
                }
                break;
            case 76: 
                // Every column from 12 upward at row 14 leads to 77. Columns 0–4 at row 0 return
                // to 75.
                if (col > 11 && row == 14 && facing == 1) {
                    GameCanvas.instance.queueEvent(77, 2, 0, 6, 1, 1);
                } else if (col < 5 && row == 0 && facing == 0) {
                    GameCanvas.instance.queueEvent(75, 4, 10, 8, 14, 0);
                }
                break;
            case 77: 
                if (row == 0 && facing == 0) {
                    GameCanvas.instance.queueEvent(76, 9, 9, 13, 13, 0);
                } else if ((col == 1 || col == 2) && row == 9 && facing == 0) {
                    GameCanvas.instance.queueEvent(84, 0, 9, 4, 13, 0);
                }
                break;
            case 78: 
                if (col < 5 && row == 0 && facing == 0) {
                    GameCanvas.instance.queueEvent(74, 3, 10, 7, 14, 0);
                } else if (col == 0 && row < 6 && facing == 2) {
                    GameCanvas.instance.queueEvent(79, 10, 0, 14, 2, 2);
                }
                break;
            case 79: 
                // Rows 4 and 5 in column 14 match neither branch, so nothing happens there. Rows
                // above 5 lead to 80 and rows below 4 to 78.
                if (col == 14 && row > 5 && facing == 3) {
                    GameCanvas.instance.queueEvent(80, 0, 0, 0, 2, 3);
                } else if (col == 14 && row < 4 && facing == 3) {
                    GameCanvas.instance.queueEvent(78, 0, 0, 0, 4, 3);
                }
                break;
            case 80: 
                // Column 0 below row 5 returns to 79.
                if (col == 0 && row < 5 && facing == 2) {
                    GameCanvas.instance.queueEvent(79, 9, 3, 13, 7, 2);
                }
                break;
            case 84: 
                if ((col == 5 || col == 4) && row == 13 && facing == 1) {
                    GameCanvas.instance.queueEvent(77, 0, 5, 2, 9, 1);
                }
                break;
        }
    }

    /**
     * Shared by every instance and by both of the eventParams-driven exits (cases 15 and 16),
     * which read indices 0 to 4. It stays null until assigned.
     */
    public static short[] eventParams;
}
