/*
 * Runs a paid purchase on its own thread and then grants what was bought. The constructor loads
 * the saved SMS state, starts the purchase on the canvas and reads how many sends are needed into
 * total. run then calls shop.buy once per send, updating the canvas counters and saving after each
 * one. A failed send ends the purchase and restores returnScreen; when every send succeeds,
 * applyReward picks the reward from canvas.subState2, resets the slot's packet value to its base
 * cost, and either shows a dialog on a chosen screen or restores returnScreen, which showBuyResult
 * can redirect.
 */
import java.util.Vector;

// [购买结果线程]
public final class BuyThread extends Thread {

    /**
     * One-based button id: every array access uses slot - 1, so slot 1 reads index 0.
     */
    public int slot;

    /**
     * Screen restored when the purchase ends; showBuyResult overwrites it with 27.
     */
    public int returnScreen;

    public int done; // @对象已经购买的数量

    public int total; // @对象需要购买的数量

    public final GameCanvas canvas;

    /**
     * loadSmsState is called before beginPurchase and getRetryCount, so both of those see the
     * stored SMS state.
     */
    public BuyThread( GameCanvas canvas, int buttonId, int currentScreen ) {
        this.canvas = canvas;
        this.slot = buttonId;
        canvas.loadSmsState();
        GameCanvas.beginPurchase( canvas );

        returnScreen = currentScreen;
        total = GameCanvas.getRetryCount( canvas );
        done = 0;
    }

    /**
     * The lock is this thread object, not the canvas.
     */
    public final synchronized void run()
    {
        try
        {
            // If total is zero or less, the body never runs and control goes straight to
            // applyReward with no send made.
            while( done < total )
            {
                boolean buySuccess;
                // buy receives the slot index, the slot's current packet value and the send count;
                // a false result is turned into an exception, so a refusal and a thrown error both
                // take the catch path below.
                if( !( buySuccess = canvas.shop.buy( slot - 1, GameCanvas.getPacket( canvas )[ slot - 1 ],
                        GameCanvas.getSendCount( canvas ), true ) ) )
                {
                    throw new Exception();
                }

                // On each success, done and the per-shop counter in buffer go up and the packet
                // value drops by the price for the current send count. The send count advances
                // only after that, so priceOf sees the count from before this send: with a send
                // count of 0, priceOf(0) is subtracted and the count becomes 1.
                ++done;
                ++canvas.buffer[ GameCanvas.getShopId( canvas ) - 1 ];
                GameCanvas.getPacket( canvas )[ slot - 1 ] -= canvas.shop.priceOf( GameCanvas.getSendCount( canvas ) );
                GameCanvas.setSendCount( canvas, GameCanvas.getSendCount( canvas ) + 1 ); // @buyCount + 1

                // Saving after each send keeps the sends already paid for recorded if a later one
                // fails.
                canvas.saveSmsState();
                GameCanvas.refreshPurchase( canvas );
            }
        }
        catch( Exception ex )
        {
            // On failure the purchase is ended and the earlier screen restored; no reward is
            // applied, and sends that already succeeded stay counted.
            GameCanvas.endPurchase( canvas );

            canvas.setScreen( returnScreen );
            // This reads the static currentScreen after setScreen, so the test applies to the
            // screen just restored. On screen 13 with scrollPos 6 both the scroll and the menu are
            // reset; on screen 32 only the menu is.
            if( GameCanvas.currentScreen == 13 && canvas.scrollPos == 6 )
            {
                canvas.scrollPos = 0;
                canvas.menuState = 0;
                return;
            }
            if( GameCanvas.currentScreen == 32 )
            {
                canvas.menuState = 0;
                return;
            }
            return;
        }

        // Here the screen is restored before endPurchase, the reverse of the order in the catch
        // path; the resets for screens 13 and 32 match those above.
        if( done < total ) // @判断购买条件
        {
            canvas.setScreen( returnScreen );
            GameCanvas.endPurchase( canvas );
            if( GameCanvas.currentScreen == 13 && canvas.scrollPos == 6 )
            {
                canvas.scrollPos = 0;
                canvas.menuState = 0;
                return;
            }
            if( GameCanvas.currentScreen == 32 )
            {
                canvas.menuState = 0;
            }
        }
        else
        { // @弹窗
            // Reached once done has reached total.
            applyReward();
        }
    }

    private void applyReward()
    {
        // Index of the NPC found by this name; several cases below write its state flag or unlock
        // it.
        int boxIdx = Npc.indexOfNpc( "\u5b9d\u7bb1" );
        // Cases that end in return handle their own screen. Cases 3, 6, 8, 10, 14 and 20 break,
        // and any value with no case (such as 4 or 19) skips the switch; both go to the shared
        // tail, which refreshes and restores returnScreen.
        switch( canvas.subState2 )
        {
        case 1:
        {
            // On map 29 the NPC state becomes 4 and elsewhere 1; case 6 makes the same choice.
            if( GameCanvas.camera.mapId == 29 )
            {
                Npc.stateFlags[ boxIdx ] = 4;
            }
            else
            {
                Npc.stateFlags[ boxIdx ] = 1;
            }
            // Flag 6 is persisted through saveFlags right after it is set, as is every flag write
            // in this switch.
            GameCanvas.flags[ 6 ] = true;
            GameCanvas.saveFlags( canvas );

            TreasureBox.current.state = 1;
            // Clears the per-shop purchase counter that run incremented on each send.
            canvas.buffer[ GameCanvas.getShopId( canvas ) - 1 ] = 0;

            // refreshScreen runs once before the dialog and again after the packet reset, so the
            // second saveSmsState stores the reset value.
            refreshScreen();
            GameCanvas.currentScreen = 3;
            canvas.showDialog( "O\u606d\u559c\u4f60\u5b66\u4f1a\u4e86\u4e7e\u5764\u5927\u632a\u79fb\uff0c\u5168\u4e16\u754c\u7684\u9ec4\u91d1\u5b9d\u7bb1\u5c3d\u5728\u638c\u63e1\uff01\u8fd8\u53ef\u4ee5\u5728\u77ed\u4fe1\u5546\u5e97\u91cc\u8d2d\u4e70\u9ec4\u91d1\u5b9d\u7bb1\u5f00\u542f\u597d\u793c\u3002\u795d\u4f60\u6e38\u620f\u6109\u5feb\uff01", 166 );
            // Restores the slot's packet value, which run reduced by each send's price, to the
            // base cost for that index.
            GameCanvas.getPacket( canvas )[ slot - 1 ] = canvas.shop.baseCost( slot - 1 );
            refreshScreen();
            return;
        }

        case 2:
        {
            // Like case 1, except the NPC state is always 1 and the treasure box state is left
            // alone.
            Npc.stateFlags[ boxIdx ] = 1;
            GameCanvas.flags[ 6 ] = true;
            GameCanvas.saveFlags( canvas );

            canvas.buffer[ GameCanvas.getShopId( canvas ) - 1 ] = 0;

            refreshScreen();
            GameCanvas.currentScreen = 3;
            canvas.showDialog( "O\u606d\u559c\u4f60\u5b66\u4f1a\u4e86\u4e7e\u5764\u5927\u632a\u79fb\uff0c\u5168\u4e16\u754c\u7684\u9ec4\u91d1\u5b9d\u7bb1\u5c3d\u5728\u638c\u63e1\uff01\u8fd8\u53ef\u4ee5\u5728\u77ed\u4fe1\u5546\u5e97\u91cc\u8d2d\u4e70\u9ec4\u91d1\u5b9d\u7bb1\u5f00\u542f\u597d\u793c\u3002\u795d\u4f60\u6e38\u620f\u6109\u5feb\uff01", 166 );
            GameCanvas.getPacket( canvas )[ slot - 1 ] = canvas.shop.baseCost( slot - 1 );
            refreshScreen();
            return;
        }
        case 3:
        {
            Npc.stateFlags[ boxIdx ] = 1;
            GameCanvas.flags[ 6 ] = true;
            GameCanvas.saveFlags( canvas );
            // There is no refresh or dialog here; the tail after the switch refreshes and restores
            // returnScreen.
            TreasureBox.current.state = 1;

            canvas.buffer[ GameCanvas.getShopId( canvas ) - 1 ] = 0;
            GameCanvas.getPacket( canvas )[ slot - 1 ] = canvas.shop.baseCost( slot - 1 );
            break;
        }
        case 5: // @+50000银两
        {
            // counters[0] gains 50000; unlike case 7, this case also resets the scene and clears
            // its script and halt flags.
            GameCanvas.player.counters[ 0 ] += 50000;
            GameCanvas.scene.reset();
            GameCanvas.scene.scriptActive = false;
            GameCanvas.scene.halted = false;

            canvas.buffer[ GameCanvas.getShopId( canvas ) - 1 ] = 0;

            refreshScreen();
            // The dialog is shown on the screen held in cursorMode.
            GameCanvas.currentScreen = canvas.cursorMode;
            canvas.showDialog( "O\u83b7\u5f9750000\u94f6\u4e24\uff0c\u8bf7\u6ce8\u610f\u4fdd\u5b58\u3002\u795d\u4f60\u6e38\u620f\u6109\u5feb\uff01", 166 );
            GameCanvas.getPacket( canvas )[ slot - 1 ] = canvas.shop.baseCost( slot - 1 );
            refreshScreen();
            return;
        }

        case 6:
        {
            // The transition for boxIdx is cleared only while a scene script is active.
            if( GameCanvas.scene.scriptActive )
            {
                GameCanvas.clearTransitionFor( canvas, boxIdx );
            }
            if( GameCanvas.camera.mapId == 29 )
            {
                Npc.stateFlags[ boxIdx ] = 4;
            }
            else
            {
                Npc.stateFlags[ boxIdx ] = 1;
            }
            canvas.buffer[ GameCanvas.getShopId( canvas ) - 1 ] = 0;
            GameCanvas.flags[ 6 ] = true;
            GameCanvas.saveFlags( canvas );
            GameCanvas.getPacket( canvas )[ slot - 1 ] = canvas.shop.baseCost( slot - 1 );
            break;
        }
        case 7: // @+50000银两
        {
            GameCanvas.player.counters[ 0 ] += 50000;

            canvas.buffer[ GameCanvas.getShopId( canvas ) - 1 ] = 0;

            refreshScreen();
            GameCanvas.currentScreen = canvas.cursorMode;
            canvas.showDialog( "O\u83b7\u5f9750000\u94f6\u4e24\uff0c\u8bf7\u6ce8\u610f\u4fdd\u5b58\u3002\u795d\u4f60\u6e38\u620f\u6109\u5feb\uff01", 166 );
            GameCanvas.getPacket( canvas )[ slot - 1 ] = canvas.shop.baseCost( slot - 1 );
            refreshScreen();
            return;
        }

        case 8:
        {
            // Adds 10 to itemStock[0]; refreshOres runs after showDialog.
            GameCanvas.player.itemStock[ 0 ] += 10;

            canvas.buffer[ GameCanvas.getShopId( canvas ) - 1 ] = 0;
            canvas.showDialog( "O\u83b7\u5f9710\u4e2a\u5f69\u77ff\uff0c\u8bf7\u6ce8\u610f\u4fdd\u5b58\u3002\u795d\u4f60\u6e38\u620f\u6109\u5feb\uff01", 166 );

            GameCanvas.refreshOres( canvas );
            GameCanvas.getPacket( canvas )[ slot - 1 ] = canvas.shop.baseCost( slot - 1 );
            break;
        }
        case 9:
        {
            // cursorMode follows the current screen only for screens 30 and 32; on any other
            // screen it keeps its old value.
            if( GameCanvas.currentScreen == 30 )
            {
                canvas.cursorMode = 30;
            }
            else
            if( GameCanvas.currentScreen == 32 )
            {
                canvas.cursorMode = 32;
            }

            canvas.showDialog( "O\u5373\u65f6\u5b58\u76d8\u529f\u80fd\u5df2\u7ecf\u4e3a\u4f60\u5f00\u542f\uff0c\u8bf7\u9009\u62e9\u559c\u6b22\u7684\u5b58\u6863\u4f4d\u5b58\u50a8\u6e38\u620f\uff0c\u795d\u4f60\u6e38\u620f\u6109\u5feb\uff01", 166 );
            GameCanvas.getPacket( canvas )[ slot - 1 ] = canvas.shop.baseCost( slot - 1 );
            refreshScreen();

            // Flag 4 is saved before startGame(0), which is the last step of this case.
            GameCanvas.flags[ 4 ] = true;
            GameCanvas.saveFlags( canvas );
            canvas.startGame( 0 );
            return;
        }

        case 10:
        {
            // showBuyResult sets returnScreen to 27, so the tail after the switch moves to screen
            // 27.
            showBuyResult( canvas.timer );
            GameCanvas.getPacket( canvas )[ slot - 1 ] = canvas.shop.baseCost( slot - 1 );
            break;
        }
        case 11: // @双倍经验
        {
            GameCanvas.flags[ 1 ] = true;
            GameCanvas.saveFlags( canvas );

            // menuState is cleared and the dialog is shown on screen 32; case 12 follows the same
            // steps with flag 2.
            canvas.menuState = 0;
            refreshScreen();
            GameCanvas.currentScreen = 32;
            canvas.showDialog( "O\u53cc\u500d\u7ecf\u9a8c\u5df2\u5f00\u542f\u3002\u795d\u4f60\u6e38\u620f\u6109\u5feb\uff01", 166 );
            GameCanvas.getPacket( canvas )[ slot - 1 ] = canvas.shop.baseCost( slot - 1 );
            refreshScreen();
            return;
        }

        case 12: // @终极法宝金钟罩
        {
            GameCanvas.flags[ 2 ] = true;
            // goldenBellOn is set together with flag 2.
            GameCanvas.goldenBellOn = true;
            GameCanvas.saveFlags( canvas );

            canvas.menuState = 0;
            refreshScreen();
            GameCanvas.currentScreen = 32;
            canvas.showDialog( "O\u4f60\u5f00\u542f\u4e86\u7ec8\u6781\u6cd5\u5b9d\u91d1\u9221\u7f69\uff0c\u4ece\u6b64\u518d\u4e5f\u4e0d\u6015\u602a\u7269\u4fb5\u88ad\u3002\u63090\u952e\u5173\u95ed\u3002", 166 );
            GameCanvas.getPacket( canvas )[ slot - 1 ] = canvas.shop.baseCost( slot - 1 );
            refreshScreen();
            return;
        }

        case 13:
        {
            canvas.buffer[ GameCanvas.getShopId( canvas ) - 1 ] = 0;
            canvas.menuState = 0;

            refreshScreen();
            // Adds 10 of the named entry through addStat, between the two refreshScreen calls.
            GameCanvas.addStat( "\u9ec4\u91d1\u5b9d\u7bb1", 10 );

            GameCanvas.currentScreen = 32;
            canvas.showDialog( "O\u5f97\u5230\u9ec4\u91d1\u5b9d\u7bb110\u4e2a\uff0c\u8bf7\u5728\u7269\u54c1\u680f\u91cc\u67e5\u770b\u3002\u795d\u4f60\u6e38\u620f\u6109\u5feb\uff01", 166 );
            GameCanvas.getPacket( canvas )[ slot - 1 ] = canvas.shop.baseCost( slot - 1 );
            refreshScreen();
            return;
        }

        case 14:
        {
            canvas.buffer[ GameCanvas.getShopId( canvas ) - 1 ] = 0;
            // Sets busy2 and clears detailText before showBuyResult, which zeroes the buffer
            // counter again and sets returnScreen to 27.
            canvas.busy2 = true;
            canvas.detailText = null;
            showBuyResult( canvas.timer );
            GameCanvas.getPacket( canvas )[ slot - 1 ] = canvas.shop.baseCost( slot - 1 );
            break;
        }
        case 15:
        {
            canvas.buffer[ GameCanvas.getShopId( canvas ) - 1 ] = 0;
            refreshScreen();
            // Cases 15 to 18 all set cursorMode to 3 and show their dialog on screens 14, 12, 12
            // and 13 respectively.
            canvas.cursorMode = 3;
            GameCanvas.currentScreen = 14;
            canvas.showDialog( "O\u83b7\u5f9750000\u94f6\u4e24\uff0c\u8bf7\u6ce8\u610f\u4fdd\u5b58\u3002\u795d\u4f60\u6e38\u620f\u6109\u5feb\uff01", 166 );
            GameCanvas.getPacket( canvas )[ slot - 1 ] = canvas.shop.baseCost( slot - 1 );
            refreshScreen();
            return;
        }

        case 16:
        {
            canvas.buffer[ GameCanvas.getShopId( canvas ) - 1 ] = 0;

            refreshScreen();
            canvas.cursorMode = 3;
            GameCanvas.currentScreen = 12;
            canvas.showDialog( "O\u58f0\u671b\u589e\u52a0100\uff0c\u5f97\u5230\u9ec4\u91d1\u5b9d\u7bb1\u4e00\u4e2a\u3002\u795d\u4f60\u6e38\u620f\u6109\u5feb\uff01", 166 );

            GameCanvas.addStat( "\u9ec4\u91d1\u5b9d\u7bb1", 1 );
            // counters[2] gains 100 along with one entry through addStat; case 20 does the same
            // without changing the screen.
            GameCanvas.player.counters[ 2 ] += 100;
            GameCanvas.getPacket( canvas )[ slot - 1 ] = canvas.shop.baseCost( slot - 1 );
            refreshScreen();
            return;
        }

        case 17:
        {
            // Cases 17 and 18 both set flag 5: case 17 then refreshes the equip slot with
            // canvas.timer, while case 18 opens the equip panel.
            GameCanvas.flags[ 5 ] = true;
            GameCanvas.saveFlags( canvas );

            refreshScreen();
            canvas.cursorMode = 3;
            GameCanvas.currentScreen = 12;
            canvas.showDialog( "O\u5df2\u5f00\u542f\u7b2c\u4e8c\u6cd5\u5b9d\u4f4d\u7f6e", 166 );
            GameCanvas.refreshEquipSlot( canvas, canvas.timer );
            GameCanvas.getPacket( canvas )[ slot - 1 ] = canvas.shop.baseCost( slot - 1 );
            refreshScreen();
            return;
        }

        case 18:
        {
            GameCanvas.flags[ 5 ] = true;
            GameCanvas.saveFlags( canvas );

            refreshScreen();
            canvas.cursorMode = 3;
            GameCanvas.currentScreen = 13;
            canvas.showDialog( "O\u8be5\u529f\u80fd\u5df2\u5f00\u542f\uff0c\u8bf7\u9009\u62e9\u76f8\u5e94\u6cd5\u5b9d\u7ed9\u89d2\u8272\u88c5\u5907\u3002", 166 );
            GameCanvas.openEquipPanel( canvas );

            GameCanvas.getPacket( canvas )[ slot - 1 ] = canvas.shop.baseCost( slot - 1 );
            refreshScreen();
            return;
        }
        case 20:
        {
            canvas.buffer[ GameCanvas.getShopId( canvas ) - 1 ] = 0;
            canvas.showDialog( "O\u58f0\u671b\u589e\u52a0100\uff0c\u5f97\u5230\u9ec4\u91d1\u5b9d\u7bb1\u4e00\u4e2a\u3002\u795d\u4f60\u6e38\u620f\u6109\u5feb\uff01", 166 );

            GameCanvas.addStat( "\u9ec4\u91d1\u5b9d\u7bb1", 1 );
            GameCanvas.player.counters[ 2 ] += 100;
            GameCanvas.getPacket( canvas )[ slot - 1 ] = canvas.shop.baseCost( slot - 1 );
            break;
        }

        case 21:
        {
            refreshScreen();
            GameCanvas.currentScreen = 3;
            canvas.showDialog( "O\u9ad8\u7ea7\u5957\u88c5\u5df2\u7ecf\u6210\u529f\u8d2d\u5f97\uff01(\u7ea2\u9b54\u76d43\u9876\uff0c\u9b54\u738b\u62a4\u4f533\u4ef6\uff0c\u843d\u4e91\u5251\u00b7\u91d1\u3001\u7d2b\u91d1\u9524\u00b7\u91d1\u3001\u548c\u7fbd\u6247\u00b7\u91d1\u4ee5\u53ca5\u9897\u7eed\u547d\u4e39\u4e38)", 166 );

            // The six addStat calls add the named entries in counts of 3, 3, 1, 1, 1 and 5; after
            // that, scene register 9 is set to 1 and the scene script stops.
            GameCanvas.addStat( "\u7ea2\u9b54\u76d4", 3 );
            GameCanvas.addStat( "\u9b54\u738b\u62a4\u4f53", 3 );
            GameCanvas.addStat( "\u843d\u4e91\u5251\u00b7\u91d1", 1 );
            GameCanvas.addStat( "\u7d2b\u91d1\u9524\u00b7\u91d1", 1 );
            GameCanvas.addStat( "\u7fbd\u6247\u00b7\u91d1", 1 );
            GameCanvas.addStat( "\u7eed\u547d\u4e38", 5 );
            GameCanvas.scene.registers[ 9 ] = 1;
            GameCanvas.scene.scriptActive = false;

            GameCanvas.getPacket( canvas )[ slot - 1 ] = canvas.shop.baseCost( slot - 1 );
            refreshScreen();
            return;
        }

        case 22:
        {
            // Instead of writing stateFlags, this case unlocks boxIdx through unlockItem.
            GameCanvas.unlockItem( boxIdx );
            GameCanvas.flags[ 6 ] = true;
            GameCanvas.saveFlags( canvas );

            canvas.buffer[ GameCanvas.getShopId( canvas ) - 1 ] = 0;

            refreshScreen();
            GameCanvas.currentScreen = 3;
            canvas.showDialog( "O\u606d\u559c\u4f60\u5b66\u4f1a\u4e86\u4e7e\u5764\u5927\u632a\u79fb\uff0c\u5168\u4e16\u754c\u7684\u9ec4\u91d1\u5b9d\u7bb1\u5c3d\u5728\u638c\u63e1\uff01\u8fd8\u53ef\u4ee5\u5728\u77ed\u4fe1\u5546\u5e97\u91cc\u8d2d\u4e70\u9ec4\u91d1\u5b9d\u7bb1\u5f00\u542f\u597d\u793c\u3002\u795d\u4f60\u6e38\u620f\u6109\u5feb\uff01", 166 );
            GameCanvas.getPacket( canvas )[ slot - 1 ] = canvas.shop.baseCost( slot - 1 );
            refreshScreen();
            return;
        }

        case 23:
        {
            GameCanvas.flags[ 3 ] = true;
            GameCanvas.saveFlags( canvas );

            refreshScreen();
            canvas.cursorMode = 3;
            GameCanvas.currentScreen = 17;
            // The panel selection returns to its defaultIndex after flag 3 is saved; cases 26 and
            // 27 end the same way on screen 17.
            canvas.currentPanel.selectedIndex = canvas.currentPanel.defaultIndex;
            GameCanvas.getPacket( canvas )[ slot - 1 ] = canvas.shop.baseCost( slot - 1 );
            refreshScreen();
            return;
        }

        case 26:
        {
            // The name must resolve to a valid index in Item.items, which is read and selected
            // below.
            int idx = Item.findIndexByName( "\u7eed\u547d\u4e38" );

            GameCanvas.player.counters[ 0 ] += 50000;
            canvas.buffer[ GameCanvas.getShopId( canvas ) - 1 ] = 0;

            // cost is set to 1 before forwardTo, and the panel's scroll start is reset to
            // scrollBase before idx is selected.
            canvas.cost = 1;
            GameCanvas.forwardTo( canvas, Item.items[ idx ] );
            canvas.currentPanel.scrollStart = canvas.currentPanel.scrollBase;
            canvas.currentPanel.select( idx );

            refreshScreen();
            canvas.cursorMode = 3;
            GameCanvas.currentScreen = 17;
            canvas.currentPanel.refresh();
            canvas.currentPanel.selectedIndex = canvas.currentPanel.defaultIndex;
            GameCanvas.getPacket( canvas )[ slot - 1 ] = canvas.shop.baseCost( slot - 1 );
            refreshScreen();
            return;
        }

        case 27:
        {
            // 补满已倒下成员的数值
            for( int i = 0; i < canvas.currentPanel.heroes.length; i++ )
            {
                // Hp, 灵力 and rage all go to their maximums; members above 0 keep their
                // current values.
                if( canvas.currentPanel.heroes[ i ].hp <= 0 )
                {
                    canvas.currentPanel.heroes[ i ].hp = canvas.currentPanel.heroes[ i ].maxHp;
                    canvas.currentPanel.heroes[ i ].mp = canvas.currentPanel.heroes[ i ].maxMp;
                    canvas.currentPanel.heroes[ i ].gauge = canvas.currentPanel.heroes[ i ].maxGauge;
                }
            }

            // Only heroes with hp at or below 0 were changed by the loop above; after this the
            // panel reloads.
            canvas.buffer[ GameCanvas.getShopId( canvas ) - 1 ] = 0;

            refreshScreen();
            canvas.cursorMode = 3;
            GameCanvas.currentScreen = 17;
            canvas.currentPanel.reload();
            canvas.currentPanel.selectedIndex = canvas.currentPanel.defaultIndex;
            GameCanvas.getPacket( canvas )[ slot - 1 ] = canvas.shop.baseCost( slot - 1 );
            refreshScreen();
            return;
        }

        }

        // Shared tail for the cases that break and for subState2 values with no case.
        refreshScreen();
        canvas.setScreen( returnScreen ); // @setModule
    }


    /**
     * Persists the SMS state and updates the purchase display, then leaves sub-screen mode and
     * clears the text lines; applyReward calls it around each dialog.
     */
    private void refreshScreen()
    {
        canvas.saveSmsState();
        GameCanvas.refreshPurchase( canvas );
        canvas.inSubScreen = false;
        canvas.clearLines();
    }


    /**
     * i is a party position: partySlots[i] picks the unit, and the same i is passed to
     * listLearnedSkills.
     */
    private void showBuyResult( int i )
    { // @角色升级
        canvas.buffer[ GameCanvas.getShopId( canvas ) - 1 ] = 0;
        PlayerHero p = GameCanvas.player.units[ GameCanvas.player.partySlots[ i ] ];
        // addPoints(6, p) returns the level used in the message and passed to listLearnedSkills.
        int newLevel = GameCanvas.addPoints( 6, p );
        String[] skills = GameCanvas.listLearnedSkills( p, newLevel, i );
        canvas.counterA = 0;
        canvas.animOffset = 0;
        canvas.counterC = 0;
        // itemData gets five empty strings, then "0", "1" and "1", then the level-up line, then
        // one entry per learned skill; with two skills its length is 5 + 3 + 1 + 2 = 11.
        Vector buffer = new Vector();
        buffer.addElement( "" );
        buffer.addElement( "" );
        buffer.addElement( "" );
        buffer.addElement( "" );
        buffer.addElement( "" );
        buffer.addElement( "0" );
        buffer.addElement( "1" );
        buffer.addElement( "1" );
        // The hero's name comes from heroNames at heroId - 1, so heroId is one-based.
        buffer.addElement( new StringBuffer( String.valueOf( Hero.heroNames[ p.heroId - 1 ] ) ).append( "\u5347\u81f3" ).append( newLevel )
                .append( "\u7ea7" ).toString() );
        for( int j = 0; j < skills.length; j++ )
        {
            buffer.addElement( skills[ j ] );
        }
        canvas.itemData = new String[ buffer.size() ];
        for( int j = 0; j < buffer.size(); j++ )
        {
            canvas.itemData[ j ] = (String)buffer.elementAt( j );
        }
        // Redirects the end of applyReward: the tail calls setScreen(27) instead of the screen
        // saved by the constructor.
        returnScreen = 27;
    }
}
