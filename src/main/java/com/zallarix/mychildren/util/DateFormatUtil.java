/*
 * Formats and parses dates through an opaque Object that is either a Commons Lang FastDateFormat
 * or, when creating or using one fails, a java.text SimpleDateFormat. The factories return that
 * Object, and format and parse cast it back: they try FastDateFormat first and fall back to
 * SimpleDateFormat. Such objects should therefore go only to this class's methods. The overloads
 * that take a pattern build a new formatter on each call.
 */
package com.zallarix.mychildren.util;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.time.FastDateFormat;

public class DateFormatUtil {

	/**
	 * Catching Error as well as Exception means that a failure to load or link the Commons Lang
	 * class also falls back to SimpleDateFormat.
	 */
	public static Object getInstance(String pattern)
	{
		Format r;
        try {
            r = FastDateFormat.getInstance(pattern);
        }
        catch(Exception | Error e)
        {
            r = new SimpleDateFormat(pattern);
        }
		return r;
	}
	
	public static Object getInstance(String pattern, TimeZone timeZone)
	{
		Format r;
        try {
            r = FastDateFormat.getInstance(pattern, timeZone);
        }
        catch(Exception | Error e)
        {
            // SimpleDateFormat starts in the default zone, so the requested zone is set explicitly
            // to match the FastDateFormat path.
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            sdf.setTimeZone(timeZone);
            r = sdf;
        }
		return r;
	}
	
	public static String format(Object df, Date date)
	{
		String r;
        try {
            // A SimpleDateFormat fails this cast and goes to the fallback; if
            // FastDateFormat.format itself throws, the fallback cast fails in turn and that
            // ClassCastException reaches the caller.
            r = ((FastDateFormat)df).format(date);
        }
        catch(Exception | Error e)
        {
            r = ((SimpleDateFormat)df).format(date);
        }
		return r;
	}

	public static String format(Object df, long time)
	{
		String r;
        try {
            // time is in epoch milliseconds; on the fallback it is boxed to a Long, which
            // DateFormat formats as a millisecond instant.
            r = ((FastDateFormat)df).format(time);
        }
        catch(Exception | Error e)
        {
            r = ((SimpleDateFormat)df).format(time);
        }
		return r;
	}
	
	public static String format(String pattern, Date date)
	{
		String r;
        try {
            r = FastDateFormat.getInstance(pattern).format(date);
        }
        catch(Exception | Error e)
        {
            r = new SimpleDateFormat(pattern).format(date);
        }
		return r;
	}

	public static String format(String pattern, long time)
	{
		String r;
        try {
            r = FastDateFormat.getInstance(pattern).format(time);
        }
        catch(Exception | Error e)
        {
            r = new SimpleDateFormat(pattern).format(time);
        }
		return r;
	}
	
	public static Object getDateInstance(int style, Locale locale)
	{
		Format r;
        try {
            r = FastDateFormat.getDateInstance(style, locale);
        }
        catch(Exception | Error e)
        {
            r = SimpleDateFormat.getDateInstance(style, locale);
        }
		return r;
	}
	
	public static Object getTimeInstance(int style, Locale locale)
	{
		Format r;
        try {
            r = FastDateFormat.getTimeInstance(style, locale);
        }
        catch(Exception | Error e)
        {
            r = SimpleDateFormat.getTimeInstance(style, locale);
        }
		return r;
	}
	
	public static Date parse(Object df, String strDate) throws Exception
	{
		Date r;
        try {
            // Only ClassCastException and Error trigger the fallback, so a ParseException from
            // FastDateFormat goes straight to the caller without a second attempt.
            r = ((FastDateFormat)df).parse(strDate);
        }
        catch(ClassCastException | Error e)
        {
            r = ((SimpleDateFormat)df).parse(strDate);
        }
		return r;
	}
	
	public static Date parse(String pattern, String strDate) throws Exception
	{
		Date r;
        try {
            // Here any Exception, including ParseException, retries with a new SimpleDateFormat,
            // whose own ParseException then reaches the caller.
            r = FastDateFormat.getInstance(pattern).parse(strDate);
        }
        catch(Exception | Error e)
        {
            r = new SimpleDateFormat(pattern).parse(strDate);
        }
		return r;
	}
}
