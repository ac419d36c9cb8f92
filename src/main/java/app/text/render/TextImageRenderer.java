/*
 * Draws the inherited content string as black text into an ARGB_8888 bitmap and returns it. render
 * splits the text into tokens and picks a layout area. renderBitmap then lays the tokens out:
 * layoutLines calls layoutLine once per wrapped line, or layoutSingleLine builds one row when
 * layoutMode is 0. It draws each token with drawChar or drawText, then copies the drawing into a
 * bitmap of the final size with a vertical-alignment offset. The layout methods write paint,
 * tokens, lines, contentWidth and currentY as shared instance state, and the drawing code reads
 * them, so the public fields must be set before render.
 */
package app.text.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;

import app.screen.ScreenUtil;
import app.util.BitmapUtils;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class TextImageRenderer extends TextImageBase
{
    // ==================== Type Definitions ====================
    enum CharType { HZ, ALPDIG, SYMBOL, SPACE, NEWLINE }

    /**
     * One layout unit. The char-only constructor defaults to HZ and the String constructor to
     * ALPDIG, so the tokenizers pass the type explicitly for every other kind.
     */
    private static class Token
    {
        CharType type;
        String text;

        Token( char symbol ) { this.type = CharType.HZ; this.text = String.valueOf( symbol ); }

        Token( char symbol, CharType type ) { this.type = type; this.text = String.valueOf( symbol ); }

        Token( String text ) { this.type = CharType.ALPDIG; this.text = text; }
    }

    /**
     * One laid-out line. start and count index into tokens, and count includes a trailing NEWLINE
     * token so the next line starts after it.
     */
    private static class LineInfo
    {
        float offsetX;
        int start, count;
        float scale; // Horizontal scale factor
        float spacing; // Spacing between tokens
        float width;   // Logical width of line content (for measurement)
        float y;       // Vertical position
        boolean hasBreak = false;  // Whether line ends with explicit break (\n)
    }

    /**
     * Created anew in each renderBitmap call; every measuring and layout method reads it, so none
     * of them can run before it exists.
     */
    private TextPaint paint;
    private List<Token> tokens;
    /**
     * Rebuilt by every layoutLines call; renderBitmap reads whatever the last call left, which
     * under autoFit is the layout at the chosen size.
     */
    private List< LineInfo > lines = new ArrayList<>();
    private float contentWidth; // Actual text content width measured during layout
    /**
     * After layoutLines this is the stacked line height plus 8; renderBitmap later overwrites it
     * with totalY + verticalOffset + 1.
     */
    private float currentY; // Actual vertical layout height

    public TextImageRenderer( float width, float height, int align, int italic, float lineSpacing )
    {
        super( width, height, align, italic, lineSpacing );
    }

    /**
     * 0 strips newlines, never wraps and draws one row through layoutSingleLine; 1 and 2 wrap into
     * lines. Mode 1 and any vertical text get one token per character, while mode 2 groups
     * alphanumeric runs.
     */
    public int layoutMode = 0;
    /**
     * Non-zero draws small sizes with the built-in bitmap fonts.
     */
    public int bitmapFont;
    /**
     * The computeIndent result is added as extra vertical space after each soft-wrapped line, not
     * as a horizontal shift.
     */
    public int indentMode;
    public float indentValue;
    /**
     * Horizontal first-line indent, applied only when layoutMode is non-zero: paddingLines times
     * the CJK reference width when non-zero, otherwise paddingSize converted with
     * ScreenUtil.mmToPxRef.
     */
    public float paddingSize;
    public int paddingLines;
    /**
     * fixedWidth lays out in a 1600-pixel-wide area and then sets the output width to
     * ceil(contentWidth). fixedHeight uses a 1600-pixel-tall area and takes the output height from
     * the layout. autoFit clears both.
     */
    public boolean fixedWidth, fixedHeight, vertical;
    /**
     * Converted with ScreenUtil.mmToPxRef and added below each line that ends with an explicit
     * newline. It is read directly and not taken from the constructor argument.
     */
    public float lineSpacing;
    public boolean autoFit = false;
    /**
     * Caps the lines drawn in modes 1 and 2 and bounds fitFontSize; zero or less means no cap.
     */
    public int maxLines;
    /**
     * In renderBitmap, 0 aligns the text to the top, 1 centers it and any other value aligns it to
     * the bottom; 3 additionally shifts every line down in layoutLines.
     */
    public int alignMode;

    /**
     * Copies one-pixel-high black runs longer than THRESHOLD in inner rows into the row below.
     */
    private void fixLineArtifacts( Bitmap bitmap )
    {
        final int WIDTH = bitmap.getWidth();
        final int HEIGHT = bitmap.getHeight();
        // A run counts only when it is longer than 3, so at least 4 pixels.
        final int THRESHOLD = 3;

        // Comparisons below are exact against opaque black and fully transparent, so any partly
        // transparent or coloured pixel breaks a run.
        int[] pixels = new int[ WIDTH * HEIGHT ];
        bitmap.getPixels( pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT );

        for ( int y = 0; y < HEIGHT; y++ )
        {
            // run and x0 restart on every row, so a run never spans two rows.
            int run = 0;
            int x0 = 0;
            for ( int x = 0; x < WIDTH; x++ )
            {
                // Edge rows only count runs and never fill or reset them
                if ( y == 0 )
                {
                    if ( pixels[ y * WIDTH + x ] == 0xFF000000 && pixels[ ( y + 1 ) * WIDTH + x ] == 0x00000000 )
                    {
                        if ( run == 0 ) x0 = x;
                        run++;
                    }
                    continue;
                }
                else if ( y == HEIGHT - 1 )
                {
                    if ( pixels[ y * WIDTH + x ] == 0xFF000000 && pixels[ ( y - 1 ) * WIDTH + x ] == 0x00000000 )
                    {
                        if ( run == 0 ) x0 = x;
                        run++;
                    }
                    continue;
                }
                else
                {
                    // On inner rows the pixel must be opaque black with fully transparent pixels
                    // directly above and below, which is a stroke exactly one pixel high.
                    int current = pixels[ y * WIDTH + x ];
                    if ( current == 0xFF000000 && pixels[ ( y - 1 ) * WIDTH + x ] == 0x00000000 && pixels[ ( y + 1 ) * WIDTH + x ] == 0x00000000 )
                    {
                        if ( run == 0 ) x0 = x;
                        run++;
                        continue;
                    }
                }

                // Reached at the first pixel that fails the test on an inner row. Example: row 10
                // is black at x=5..9, rows 9 and 11 are transparent there, and x=10 fails, so
                // run=5 and row 11 becomes black at x=5..9. Those filled pixels have black above
                // them, so the scan of row 11 does not start a new run there.
                if ( run > THRESHOLD )
                {
                    if ( y == 0 )
                    {
                        for ( int i = 0; i < run; i++ )
                        {
                            pixels[ ( y + 1 ) * WIDTH + x0 + i ] = 0xFF000000;
                        }
                    }
                    else if ( y == HEIGHT - 1 )
                    {
                        for ( int i = 0; i < run; i++ )
                        {
                            pixels[ ( y - 1 ) * WIDTH + x0 + i ] = 0xFF000000;
                        }
                    }
                    else
                    {
                        for ( int i = 0; i < run; i++ )
                        {
                            pixels[ ( y + 1 ) * WIDTH + x0 + i ] = 0xFF000000;
                        }
                    }
                }
                run = 0;
            }
        }
        // Writes the result back into the same bitmap; renderBitmap runs this only when the font
        // size is below 20.
        bitmap.setPixels( pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT );
    }

    // ==================== Tokenization ====================

    private List<Token> tokenizeMixed( String text )
    {
        // Consecutive characters accepted by StringUtils.isAlphanumeric build up in curr and
        // become one ALPDIG token, and any other character ends the run. For "ab c\n" the result
        // is ALPDIG "ab", SPACE, ALPDIG "c", NEWLINE.
        List<Token> tokens = new ArrayList<>();
        boolean alphanumeric = false;
        String curr = "";
        char[] chs = text.toCharArray();

        for ( int i = 0; i < chs.length; i++ )
        {
            char ch = chs[ i ];

            if ( StringUtils.isAlphanumeric( ch ) )
            {
                alphanumeric = true;
                curr = curr + String.valueOf( ch );
            }
            else
            {
                if ( alphanumeric )
                {
                    Token t = new Token( curr );
                    t.type = CharType.ALPDIG;
                    tokens.add( t );
                    curr = "";
                }

                alphanumeric = false;

                // Characters that isNonAscii rejects are sorted into newline, space or symbol
                // tokens; characters it accepts become HZ tokens through the one-argument
                // constructor.
                if ( !StringUtils.isNonAscii( ch ) )
                {
                    if ( ch == '\n' )
                    {
                        Token t = new Token( '\n', CharType.NEWLINE );
                        tokens.add( t );
                    }
                    else if ( ch != ' ' )
                    {
                        Token t = new Token( ch, CharType.SYMBOL );
                        tokens.add( t );
                    }
                    else
                    {
                        Token t = new Token( ' ', CharType.SPACE );
                        tokens.add( t );
                    }
                }
                else
                {
                    Token t = new Token( ch );
                    tokens.add( t );
                }
            }
        }

        // Flushes a word that runs to the end of the text; without this the last word would be
        // lost.
        if ( alphanumeric )
        {
            Token t = new Token( curr );
            t.type = CharType.ALPDIG;
            tokens.add( t );
        }

        return tokens;
    }

    private List<Token> tokenizeSymbols( String text, int keepNewline )
    {
        // Every character, including spaces, becomes its own SYMBOL token. A newline becomes a
        // NEWLINE token only when keepNewline is non-zero, and render passes layoutMode, so mode 0
        // drops them.
        List<Token> tokens = new ArrayList<>();

        char[] chs = text.toCharArray();

        for ( int i = 0; i < chs.length; i++ )
        {
            char ch = chs[ i ];

            if ( ch != '\n' )
            {
                Token t = new Token( ch, CharType.SYMBOL );
                tokens.add( t );
            }
            else if ( keepNewline != 0 )
            {
                Token t = new Token( '\n', CharType.NEWLINE );
                tokens.add( t );
            }
        }

        return tokens;
    }

    // ==================== Layout Engine ====================

    /**
     * Computes the indent in pixels for the given indent mode.
     */
    private int computeIndent( float lineHeight, int mode, float value )
    {
        // For lineHeight 30, mode 1 gives 6, mode 2 gives 15 and mode 3 gives 30, each truncated
        // by the int cast; mode 4 converts value; any other mode gives 0.
        int result = 0;

        switch ( mode )
        {
            case 0: // None
                break;
            case 1:
                result = (int) ( lineHeight * 0.2f );
                break;
            case 2:
                result = (int) ( lineHeight * 0.5f );
                break;
            case 3:
                result = (int) ( lineHeight );
                break;
            case 4:
                result = ScreenUtil.mmToPxRef( value );
                break;
        }

        return result;
    }

    private int layoutLines( float maxW, float maxH, float fontSize, float baseSpacing )
    {
        // Clears all layout state because fitFontSize calls this repeatedly at shrinking sizes.
        lines.clear();
        int lineIndex = 0;
        currentY = 0;
        contentWidth = 0;
        // The text size must be set first, since the line height and the CJK width are both
        // measured from paint.
        paint.setTextSize( fontSize );
        float lineHeight = getLineHeight( paint );
        float cjkMeasure = measureCjkWidth( paint );

        int effectivePositiveIndent = computeIndent( lineHeight, indentMode, indentValue );

        float beginning = 0;

        // Example: with paddingLines 2 and a CJK width of 24 the indent is 48 px; with
        // paddingLines 0 it comes from paddingSize instead.
        if ( layoutMode != 0 )
            beginning = paddingLines != 0 ? cjkMeasure * paddingLines : ScreenUtil.mmToPxRef( paddingSize );

        int pos = 0;
        boolean isParagraphStart = true; // Indent the first line

        // Each layoutLine call always accepts the first token of its line, so pos advances by at
        // least one and the loop ends.
        while ( pos < tokens.size() )
        {
            LineInfo line = layoutLine( pos, maxW, cjkMeasure, baseSpacing, align, beginning, isParagraphStart );
            // y is the top of the line; drawing adds the baseline to it later.
            line.y = currentY;
            pos += line.count;

            // Advance Y by lineHeight first — no padding for the last line
            currentY += lineHeight;

            // Add padding/indent after lineHeight only when more content follows
            if ( pos < tokens.size() )
            {
                if ( line.hasBreak )
                {
                    // Paragraph break: add line-spacing, next line gets full indent
                    currentY += ScreenUtil.mmToPxRef( lineSpacing );
                    isParagraphStart = true;
                }
                else
                {
                    // Soft wrap: add the indent spacing
                    currentY += effectivePositiveIndent;
                    isParagraphStart = false;
                }
            }

            // line.width includes offsetX, so contentWidth is the right edge of the widest line
            // rather than its glyph width alone.
            if ( line.width > contentWidth ) contentWidth = line.width;
            lines.add( line );
            lineIndex++;
        }

        // Distribute the remaining height among the lines when alignMode is 3
        float extra = 8f;
        // An 8-pixel margin after the last line; it is part of the height that fitFontSize
        // compares and that fixedHeight uses.
        currentY += extra;

        // Every line moves down by the same share. Example: maxH 200, currentY 120 and 4 lines
        // give lead 20, so each y grows by 20.
        if ( alignMode == 3 && lineIndex > 0 && maxH > currentY )
        {
            float total = maxH - currentY;
            float lead = total / lineIndex;

            for ( int i = 0; i < lineIndex; i++ )
                lines.get( i ).y += lead;
        }

        // Returns the line count, which fitFontSize compares with maxLines.
        return lineIndex;
    }

    private boolean isNotBracket( char ch )
    {
        // Only these four brackets stay upright in vertical text: drawChar and layoutLine treat
        // them as horizontal glyphs measured by width.
        return ch != '(' && ch != ')' && ch != '{' && ch != '}';
    }

    private float drawChar( Canvas canvas, char ch, float x, float y, float baseline, float lineHeight )
    {
        // Returns the horizontal advance in pixels, which the caller adds to x.
        float result = 0f;
        String name = String.valueOf( ch );
        // Vertical glyphs are drawn into their own bitmap, rotated by 270 degrees and centered in
        // a lineHeight band. The advance is lineHeight, which matches the width layoutLine
        // reserves for them.
        if ( vertical && isNotBracket( ch ) )
        {
            Bitmap letter;

            // Bitmap fonts are used for small sizes when enabled
            if ( bitmapFont == 0 || baseline > 26 )
            {
                int w = (int) paint.measureText( name );

                // A skewed paint widens the cell by a quarter of lineHeight so the slanted strokes
                // are not clipped.
                if ( paint.getTextSkewX() != 0 ) w = (int) ( w + lineHeight / 4 );

                int h = (int) lineHeight;

                // Each side is at least 10 pixels.
                letter = Bitmap.createBitmap( w < 10 ? 10 : w, h < 10 ? 10 : h, Bitmap.Config.ARGB_8888 );
                new Canvas( letter ).drawText( name, 0, baseline, paint );
            }
            else
            {
                if ( baseline <= 20 )
                    letter = new app.util.Font16Renderer().renderText( name );
                else
                    letter = new app.util.Font24Renderer().renderText( name, 24 );
            }

            Bitmap rotated = BitmapUtils.rotate( letter, 270 );
            result = lineHeight;
            canvas.drawBitmap( rotated, x, y + ( lineHeight - rotated.getHeight() ) / 2, paint );

            // The rotated copy is freed once drawn.
            if ( !rotated.isRecycled() )
                rotated.recycle();
        }
        else
        {
            if ( bitmapFont == 0 || baseline > 26 )
            {
                float w = paint.measureText( name );
                result = w;
                canvas.drawText( name, x, y + baseline, paint );
            }
            else
            {
                Bitmap letter;

                if ( baseline <= 20 )
                {
                    letter = new app.util.Font16Renderer().renderText( name );
                    canvas.drawBitmap( letter, x, y, paint );
                    // Fixed advances: 8 for characters below 128 and 16 for others; the 24
                    // renderer uses 12 and 24.
                    result = ch < 128 ? 8 : 16;
                }
                else
                {
                    letter = new app.util.Font24Renderer().renderText( name, 24 );
                    canvas.drawBitmap( letter, x, y, paint );
                    result = ch < 128 ? 12 : 24;
                }

                // The glyph bitmap is freed once drawn.
                if ( !letter.isRecycled() )
                    letter.recycle();
            }
        }

        return result;
    }

    private LineInfo layoutLine( int start, float maxW, float cjkWidth, float baseSpacing, int align, float indentPx, boolean isFirst )
    {
        LineInfo info = new LineInfo();
        float offsetX = 0;
        int i = start;
        // Extra width reserved for italic overhang: 3/15 of the CJK width, so a width of 30
        // reserves 6 px; vertical text reserves none.
        float italicExtra = vertical || italic == 0 ? 0 : cjkWidth * 3 / 15f;
        float currentW = 0;
        int added = 0;

        float effectiveIndent = 0;

        // A positive indent applies only to the first line of a paragraph; a negative one is a
        // hanging indent, turned positive and applied to the other lines.
        if ( indentPx != 0 )
        {
            if ( indentPx > 0 && isFirst )
                effectiveIndent = indentPx;

            if ( indentPx < 0 && !isFirst )
                effectiveIndent = -indentPx;
        }

        // 1. First Pass: Calculate natural width and determine line breaks
        boolean newline = false;

        while ( i < tokens.size() )
        {
            Token t = tokens.get( i );

            // The NEWLINE token is counted in added so the next line starts after it; it ends this
            // line.
            if ( t.type == CharType.NEWLINE )
            {
                added++;
                newline = true;
                info.hasBreak = true;
                break;
            }

            float w = paint.measureText( t.text );

            // Vertical glyphs other than the four brackets take lineHeight each, because drawChar
            // advances by that amount.
            if ( vertical && isNotBracket( t.text.charAt( 0 ) ) )
                w = getLineHeight( paint );

            // Word Wrap: using contentWidth (maxW) for break
            if ( added > 0 && layoutMode != 0 )
            {
                if ( currentW + w + effectiveIndent + italicExtra > maxW )
                {
                    break;
                }
            }

            // Add spacing
            if ( added > 0 )
            {
                w += baseSpacing;
            }

            currentW += w;
            added++;
            i++;
        }

        // The italic reserve is added after the loop so alignment and the stored width both
        // include it.
        currentW += italicExtra;
        float startX = effectiveIndent;
        float spacing = baseSpacing;

        // 2. Align within maxW only when the line leaves room and the width is not fixed
        if ( currentW + effectiveIndent < maxW && !fixedWidth )
        {
            // The number of gaps between drawn tokens: 3 tokens and no newline give 2.
            int nonNewlineAdded = added - ( newline ? 1 : 0 ) - 1;

            switch ( align )
            {
                case 0: // Left
                    startX = effectiveIndent;
                    break;
                case 1: // Center
                    startX = effectiveIndent + ( ( maxW - currentW - effectiveIndent ) / 2f );
                    break;
                case 2: // Right
                    startX = effectiveIndent + ( maxW - currentW - effectiveIndent );
                    break;
                case 3: // Justify
                    // Example: maxW 100, currentW 64, indent 0 and 2 gaps give spacing 2 + 36 / 2
                    // = 20.
                    spacing += ( maxW - currentW - effectiveIndent ) / nonNewlineAdded;
                    break;
            }
        }

        offsetX = startX;
        info.offsetX = offsetX;
        info.start = start;
        info.count = added;
        info.spacing = spacing;
        info.scale = 1.0f;
        // The stored width does not include the extra spacing added for justify.
        info.width = offsetX + currentW;

        return info;
    }

    private LineInfo layoutSingleLine( int start, int maxW, float spacing, int align )
    {
        LineInfo info = new LineInfo();
        int count = 0;
        float totalW = 0;

        // 1. First Pass: Calculate total width
        for ( int i = start; i < tokens.size(); i++ )
        {
            Token t = tokens.get( i );

            if ( t.type == CharType.NEWLINE )
                continue;

            // This method marks the whole result as one "line" for rendering
            float w = paint.measureText( t.text );

            if ( vertical )
                w = getLineHeight( paint );

            totalW += w + spacing;
            count++;
        }

        float offsetX = 0;
        float scale = 1.0f;
        float newGap = spacing;

        // Justify / Expand logic
        if ( totalW < maxW )
        {
            switch ( align )
            {
                case 0: // Left
                    offsetX = 0;
                    break;
                case 1: // Center
                    offsetX = ( maxW - totalW ) / 2f;
                    break;
                case 2: // Right
                    offsetX = maxW - totalW;
                    break;
                case 3: // Justify (distribute spacing)
                    if ( count > 1 )
                        newGap += ( maxW - totalW ) / ( count - 1 );
                    else
                        newGap = 0;
                    break;
                case 4: // Fill (stretch text to fill width)
                    // Fill gives a scale above 1, widening the glyphs until the row reaches maxW.
                    scale = maxW / totalW;
                    break;
            }
        }
        else
        {
            // Text does not fit: shrink it horizontally
            scale = maxW / totalW;
        }

        // Counts all tokens, NEWLINE included; renderBitmap skips those while drawing.
        info.count = tokens.size(); // All tokens in one line
        info.offsetX = offsetX;
        info.y = 0;
        info.width = totalW;
        info.scale = scale;
        info.spacing = newGap;

        return info;
    }

    private float getLineHeight( Paint paint )
    {
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Full glyph height. Vertical italic text adds a quarter, so 40 becomes 50, matching the
        // skew widening in drawChar.
        float result = fm.descent - fm.ascent;

        if ( vertical && italic != 0 )
            result += result / 4f;

        return result;
    }

    private float measureCjkWidth( Paint paint )
    {
        // The width of one CJK ideograph serves as the unit for paddingLines and the italic
        // reserve.
        return paint.measureText( "国" );
    }

    private int fitFontSize( float w, float h, int size, float spacing )
    {
        // 1000 stands in as no limit when maxLines is unset.
        int max = maxLines > 0 ? maxLines : 1000;

        if ( size < 8 ) size = 8;
        // Shrinks by 3 until the layout fits in both line count and height, for example 20, 17,
        // 14, 11, 8. At 8 it stops even if the text still does not fit. The layoutLines call comes
        // first in the condition, so lines and currentY always match the returned size.
        while ( true )
        {
            if ( layoutLines( w, h, size, spacing ) <= max && currentY < h || size <= 8 )
                break;
            size = size - 3 < 8 ? 8 : size - 3;
        }

        return size;
    }

    public Bitmap render()
    {
        // Mode 0 removes newlines before tokenizing, so the text becomes one run.
        if ( layoutMode == 0 )
            content = content.replaceAll( "\n", "" );

        // Modes 0 and 1, and vertical text, get one token per character; mode 2 horizontal text
        // groups alphanumeric runs.
        tokens = ( layoutMode == 0 || layoutMode == 1 || vertical ) ? tokenizeSymbols( content, layoutMode ) : tokenizeMixed( content );

        int px = ScreenUtil.mmToPxRef( fontSize );

        // Clearing these makes the layout area equal to the requested size, so fitting measures
        // against real bounds.
        if ( autoFit )
            fixedWidth = fixedHeight = false;

        // A fixed dimension, or a height of zero or less, lays out in a 1600-pixel area, which
        // renderBitmap later crops to the content.
        int layoutSize = 1600; // Large enough virtual area for layout
        float lw = fixedWidth ? layoutSize : width;
        float lh = ( fixedHeight || height <= 0 ) ? layoutSize : height;

        bitmap = renderBitmap( (int) width, (int) height, (int) lw, (int) lh, px );
        // Runs on the stored bitmap after drawing.
        applyTransform();

        return bitmap;
    }

    private Bitmap renderBitmap( int width, int height, int lw, int lh, int fontPx )
    {
        // A non-positive layout area yields null and no drawing.
        if ( lw <= 0 || lh <= 0 )
            return null;

        Bitmap result = Bitmap.createBitmap( lw, lh, Bitmap.Config.ARGB_8888 );
        if ( result == null )
            return null;

        Canvas canvas = new Canvas( result );
        canvas.drawColor( Color.TRANSPARENT );

        paint = new TextPaint();
        paint.setColor( Color.BLACK );
        applyStyle( paint );

        int size = fontPx;
        // lineWidth, converted with ScreenUtil.mmToPxRef, is the spacing between tokens and not a
        // stroke width.
        float lineWidthPx = ScreenUtil.mmToPxRef( lineWidth );

        // Fitting measures against the requested width and height rather than lw and lh.
        if ( autoFit )
            size = fitFontSize( width, height, size, lineWidthPx );
        else
            layoutLines( lw, lh, size, lineWidthPx );

        paint.setTextSize( size );

        // Below 64 pixels anti-aliasing is turned off.
        if ( size < 64 )
        {
            paint.setAntiAlias( false );
            paint.setSubpixelText( true );
        }

        // When the inherited antiAlias flag is set, glyphs are drawn as outlines.
        if ( antiAlias )
            paint.setStyle( Paint.Style.STROKE );

        float lineHeight = getLineHeight( paint );
        // The distance from the top of a line to its baseline.
        float baseline = -paint.getFontMetrics().ascent;

        // Example: width 300, lw 1600 and contentWidth 450 give 450; with contentWidth 200 the
        // result is 300; when lw is not larger than width it is lw.
        int widthX = lw > width ? ( contentWidth > width ? (int) Math.ceil( Math.min( lw, contentWidth ) ) : width ) : lw;
        int heightY = lh > height ? ( currentY > height ? (int) Math.ceil( Math.min( lh, currentY ) ) : height ) : lh;

        float contentBottomY = 0;

        // NEWLINE tokens match no case below, so they draw nothing and do not advance x.
        if ( layoutMode == 1 || layoutMode == 2 )
        {
            int count = 0;

            for ( int i = 0; i < lines.size(); i++ )
            {
                LineInfo line = lines.get( i );
                int si = line.start;
                int ei = si + line.count;
                float x = line.offsetX;
                float y = line.y;
                for ( int j = 0; j < ( ei - si ); j++ )
                {
                    Token tk = tokens.get( si + j );

                    switch ( tk.type )
                    {
                        case HZ:
                        case SYMBOL:
                        case SPACE:
                            x += drawChar( canvas, tk.text.charAt( 0 ), x, y, baseline, lineHeight ) + line.spacing;
                            break;
                        case ALPDIG:
                            canvas.drawText( tk.text, x, y + baseline, paint );
                            x += paint.measureText( tk.text ) + line.spacing;
                            break;
                    }
                }

                count++;
                contentBottomY = y + lineHeight;

                // Drawing stops after maxLines lines, so contentBottomY marks the last drawn line.
                if ( maxLines > 0 && count >= maxLines )
                    break;
            }
        }
        else
        {
            // The single row is measured again against the output width widthX, not the layout
            // width.
            LineInfo line = layoutSingleLine( 0, widthX, lineWidthPx, align );
            float x = line.offsetX;

            // The scale also applies to offsetX and spacing, because they are in canvas
            // coordinates.
            if ( line.scale != 1.0f )
            {
                canvas.save();
                canvas.scale( line.scale, 1.0f );
            }

            float y = 0;
            for ( int j = 0; j < line.count; j++ )
            {
                if ( tokens.get( j ).type == CharType.NEWLINE )
                    continue;

                Token t = tokens.get( j );
                float t2 = 0;

                switch ( t.type )
                {
                    case HZ:
                    case SYMBOL:
                    case SPACE:
                        t2 = drawChar( canvas, t.text.charAt( 0 ), x, y, baseline, lineHeight );
                        break;
                    case ALPDIG:
                        canvas.drawText( t.text, x, y + baseline, paint );
                        t2 = paint.measureText( t.text );
                        break;
                }

                x += t2 + line.spacing;
            }

            if ( line.scale != 1.0f )
                canvas.restore();

            contentBottomY = y + lineHeight;
        }

        // --- Advanced Vertical Allocation ---
        // result is currently (lw, lh). The text is drawn at the top.
        // A 1px buffer is added below the text unless it already reaches the canvas height.
        float totalY = contentBottomY < heightY ? contentBottomY + 1.0f : heightY;

        // Custom vertical allocation based on canvas size settings
        float verticalOffset = 0f;
        int finalH = heightY;

        Paint blackPaint = new Paint();
        blackPaint.setColor( Color.BLACK );

        // Uses the layout height, including the 8-pixel margin, with no alignment offset.
        if ( fixedHeight )
        {
            finalH = (int) Math.ceil( currentY );
        }
        else
        {
            // If manual height was set and it is TALLER than needed, keep it; otherwise shrink to the text
            if ( height > totalY )
                finalH = height;
            else if ( heightY > totalY )
                finalH = (int) totalY;

            // Apply Vertical Alignment padding
            switch ( this.alignMode )
            {
                // Example: finalH 100 and totalY 48.5 give a center offset of 25.75 and a bottom
                // offset of 51.5.
                case 0:
                    verticalOffset = 0;
                    break; // Top
                case 1:
                    verticalOffset = ( finalH - totalY ) / 2f;
                    break; // Center
                default:
                    verticalOffset = finalH - totalY;
                    break; // Bottom
            }
        }

        // Store the resulting layout height
        currentY = (int) ( totalY + verticalOffset + 1.0f );

        if ( fixedWidth )
            widthX = (int) Math.ceil( contentWidth );

        // Final bounds check
        if ( widthX <= 1 ) widthX = 1;
        if ( finalH <= 1 ) finalH = 1;

        // Re-allocate only if the size changes or there is a vertical offset
        if ( lw != widthX || lh != finalH || verticalOffset != 0 )
        {
            Bitmap finalBitmap = Bitmap.createBitmap( widthX, finalH, Bitmap.Config.ARGB_8888 );

            if ( finalBitmap != null )
            {
                Canvas finalCanvas = new Canvas( finalBitmap );
                finalCanvas.drawBitmap( result, 0, verticalOffset, blackPaint );
                result.recycle();
                result = finalBitmap;
            }
        }

        // Small text gets the one-pixel-stroke thickening pass.
        if ( size < 20 )
            fixLineArtifacts( result );

        return result;
    }
}
