/*
 * Turns emoji codes in text into inline images. The first getInstance call loads a JSON asset that
 * maps codes to drawable resource names. toEmojiSpannable finds candidate codes with a regex and
 * covers each known one with a MelnerioImageSpan. That span later asks the singleton for a bitmap,
 * which getBitmapForClassname decodes once per name and caches.
 */
package com.melnerio.app.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnerio.app.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps emoji codes to drawables and turns text into emoji spannables.
 * 
 */
public class EmojiUtil
{

    /**
     * Created lazily by getInstance and never replaced.
     */
    private static EmojiUtil instance = null;
    /**
     * Decoded drawables keyed by resource name. It is guarded by the lock on classnameMapCache,
     * not by its own lock.
     */
    private static final Hashtable<String, BitmapDrawable> emojiMapCache = new Hashtable<String, BitmapDrawable>();
    /**
     * Lowercase codes mapped to drawable resource names. It is filled once from
     * emoji_classmap.json.
     */
    private static final Hashtable<String, String> classnameMapCache = new Hashtable<String, String>();
    private Context ctx;

    private EmojiUtil(Context mContext)
    {
        this.ctx = mContext;
    }

    /**
     * Only the first caller's context is stored, and only that first call loads the classmap;
     * later contexts are ignored.
     */
    public static EmojiUtil getInstance(Context ctx)
    {
        if (instance == null)
        {
            instance = new EmojiUtil(ctx);
            instance.ctx = ctx;
            EmojiUtil.primeClassmap(ctx);
        }
        return instance;
    }

    /**
     * Returns null for a code not in the classmap, which is also the result for every code when
     * the asset failed to load.
     */
    private static String getClassnameForValue(String value)
    {
        synchronized (classnameMapCache)
        {
            String ret = null;
            if (classnameMapCache.containsKey(value))
            {
                ret = classnameMapCache.get(value);
            }
            return ret;
        }
    }

    /**
     * Decodes on the first request for a name, then returns the same cached drawable object on
     * every later call.
     */
    public BitmapDrawable getBitmapForClassname(String classname)
    {
        synchronized (classnameMapCache)
        {
            BitmapDrawable ret = null;
            if (!emojiMapCache.containsKey(classname))
            {
                ret = new BitmapDrawable(BitmapFactory.decodeResource(this.ctx.getResources(),
                        this.ctx.getResources().getIdentifier(classname, "drawable", "com.melnerio.app")));
                int width = ret.getIntrinsicWidth();
                int height = ret.getIntrinsicHeight();

                // Intrinsic sizes are -1 when the drawable has none; clamping gives empty bounds
                // instead of negative ones.
                if (width <= 0)
                {
                    width = 0;
                }
                if (height <= 0)
                {
                    height = 0;
                }

                ret.setBounds(0, 0, width, height);
                emojiMapCache.put(classname, ret);
            }
            else
            {
                ret = EmojiUtil.emojiMapCache.get(classname);
            }
            return ret;
        }
    }

    /**
     * On an IOException the method returns and leaves the map empty, so no code ever matches.
     */
    private static void primeClassmap(Context ctx)
    {
        JsonNode readTree = null;
        InputStream is = null;
        try
        {
            is = ctx.getResources().getAssets().open("emoji_classmap.json");
            JsonFactory f = new JsonFactory();
            JsonParser jp = f.createJsonParser(is);
            ObjectMapper m = new ObjectMapper();

            readTree = m.readValue(jp, JsonNode.class);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Logger.log(Log.ERROR, "EmojiUtil", "Unable to parse emoji JSON!");
            return;
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        Iterator<String> fieldnames = readTree.fieldNames();
        while (fieldnames.hasNext())
        {
            String fieldname = fieldnames.next().trim();
            // Keys and values are trimmed, but keys are not lowercased. Lookups lowercase the
            // code, so only lowercase keys in the asset can match.
            EmojiUtil.classnameMapCache.put(fieldname, readTree.path(fieldname).asText().trim());
        }
    }

    public SpannableString toEmojiSpannable(String stringIn)
    {
        SpannableStringBuilder ssb = new SpannableStringBuilder(stringIn);

        // A code is either "(...)" or ":...:" with at least one character inside, matched lazily.
        // A match consumes its characters even when the code is unknown. For example, in ":) hi
        // :x:" the first match is ":) hi :", so ":x:" is not found.
        Pattern pattern = Pattern.compile("(\\(.+?\\)|:.+?:)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(stringIn);

        // Only successful replacements count toward the cap; unknown codes do not use it up.
        int MAX_EMOJI_LIMIT = 100;
        int numReplacements = 0;
        while (matcher.find() && numReplacements < MAX_EMOJI_LIMIT)
        {
            String thisMatch = matcher.group();
            // The two delimiters are stripped and the rest lowercased. For example, ":Smile:" is
            // looked up as "smile".
            String code = thisMatch.substring(1, thisMatch.length() - 1).toLowerCase();
            if (EmojiUtil.getClassnameForValue(code) != null)
            {
                String className = EmojiUtil.getClassnameForValue(code);
                // Baseline alignment keeps the emoji in line with the text.
                MelnerioImageSpan is = new MelnerioImageSpan(this.ctx, className, DynamicDrawableSpan.ALIGN_BASELINE);
                // The span covers the whole match, delimiters included. The text stays in the
                // string but is drawn as the image.
                ssb.setSpan(is, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                numReplacements++;
            }
        }

        return new SpannableString(ssb);
    }
}
