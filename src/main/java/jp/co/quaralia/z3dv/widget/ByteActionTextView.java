/*
 * Base text view for byte actions whose subclasses supply performAction. Each of the three
 * constructors registers the view as its own click listener, so no setup is needed after inflation
 * or construction.
 */
package jp.co.quaralia.z3dv.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Text view that hands its ByteActionListener to performAction on every click. action stays null until
 * setAction is called.
 */
public abstract class ByteActionTextView extends TextView implements View.OnClickListener
{
    private ByteActionListener action = null;
    
    public ByteActionTextView( Context context )
    {
        super( context );
        // Calling setOnClickListener elsewhere on this view would replace this registration, and
        // performAction would stop running.
        setOnClickListener( this );
    }
    
    public ByteActionTextView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        setOnClickListener( this );
    }
    
    public ByteActionTextView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        setOnClickListener( this );
    }
    
    /**
     * Receives null when setAction has not been called, so implementations must handle a missing
     * action.
     */
    protected abstract void performAction( ByteActionListener action );
    
    public final void setAction( ByteActionListener action )
    {
        this.action = action;
    }
    
    @Override
    public void onClick( View v )
    {
        performAction( action );
    }
}
