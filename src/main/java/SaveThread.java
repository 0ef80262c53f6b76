// [保存线程]
public final class SaveThread extends Thread {

    public int slot;
    public final GameCanvas canvas;

    public SaveThread( GameCanvas canvas, int slot )
    {
        this.canvas = canvas;
        this.slot = slot;
    }

    /**
     * This runs off the UI thread. If any save step throws, the later steps and the success prompt
     * are skipped: a marker is appended to textBuffer and a failure prompt shows instead.
     */
    public final void run()
    {
        try
        {
            GameCanvas.saveCanvasState( this.canvas, this.slot );

            GameCanvas.player.save( this.slot );

            GameCanvas.camera.saveMapState( this.slot );

            TaskManager.saveTaskState( slot );

            TreasureBox.saveStates( this.slot );

            canvas.messageLines = GameUtils.wrapText( GameCanvas.font, "\u5b58\u6863\u6210\u529f", 210 );

            GameCanvas.setPromptState( canvas, 3 );
        }
        catch( Exception ex )
        {
            canvas.textBuffer.append( "saveGame------------------" );

            canvas.messageLines = GameUtils.wrapText( GameCanvas.font, "\u5b58\u6863\u5931\u8d25", 210 );

            GameCanvas.setPromptState( canvas, 3 );
        }
    }
}
