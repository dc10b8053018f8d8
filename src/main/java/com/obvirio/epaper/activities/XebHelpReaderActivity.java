/*
 * Runs the reader layout full-screen without a title bar as a help viewer. The back, exit,
 * bookmark, font and forward hooks of ReaderActivity do nothing here, and fetchCurrentBookmarkText
 * returns null.
 */
package com.obvirio.epaper.activities;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.obvirio.epaper.R;

/**
 * help reader
 */
public class XebHelpReaderActivity extends ReaderActivity {

    private void initUI() {
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.reader);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
    }
   
    @Override
    protected void backToContable() {
    
    }
    
    @Override
    protected void exitReader(){
        
    }

    @Override
    protected void addBookmark() {
    }

    @Override
    protected void showManageBookmark() {
    }

    @Override
    protected String fetchCurrentBookmarkText(int currentPage) {
        // No bookmark text is offered for any page.
        return null;
    }

    @Override
    protected void onFontChanged(String font) {
    }

    @Override
    protected void onForwardClicked() {
    }
}
