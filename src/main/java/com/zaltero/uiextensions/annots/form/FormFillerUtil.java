/*
 * Static helpers for PDF form widgets and text. They find the field type behind an annotation,
 * judge read-only and visible states from flag bits, and test whether a code point is in a fixed
 * emoji-like set. A PDFException is printed and turned into a default result instead of being
 * thrown.
 */
package com.zaltero.uiextensions.annots.form;

import com.zaltero.sdk.PDFException;
import com.zaltero.sdk.pdf.annots.Annot;
import com.zaltero.sdk.pdf.annots.Widget;
import com.zaltero.sdk.pdf.interform.Control;
import com.zaltero.sdk.pdf.interform.Field;
import com.zaltero.sdk.pdf.interform.Form;

public class FormFillerUtil
{
	protected static int getAnnotFieldType(Form form, Annot annot)
	{
		if (annot == null)
			return 0;
		try
		{
			if (annot.isEmpty())
				return 0;

			// Only PDFException is caught here, and the cast expects a widget annotation.
			Widget widget = (Widget) annot;
			Control control = widget.getControl();
			return (control != null) ? control.getField().getType() : 0;
		}
		catch (PDFException e)
		{
			e.printStackTrace();
			return 0;
        }
    }

	protected static boolean isReadOnly(Annot annot)
	{
		boolean readOnly;
		try
		{
			// Bit 0x40 of the annotation flags is the fallback answer for field types not handled
			// below.
			readOnly = (annot.getFlags() & 0x40L) != 0;
		}
		catch (PDFException e)
		{
			e.printStackTrace();
			// If the annotation flags cannot be read, the annotation counts as not read-only.
			return false;
		}

		try
		{
			Field field = ((Widget) annot).getField();
			int fieldType = field.getType();
			int fieldFlag = field.getFlags();

			// Types 0 and 1 are never read-only, types 2 to 6 follow bit 1 of the field flags, and
			// type 7 always is. Other types, or a failed field lookup, fall back to the annotation
			// bit.
			switch (fieldType)
			{
				case 0:
				case 1:
					return false;
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					return (fieldFlag & 1) != 0;
				case 7:
					return true;
			}

			return readOnly;
		}
		catch (PDFException e)
		{
			e.printStackTrace();
		}

		return readOnly;
	}

	protected static boolean isVisible(Annot annot)
	{
		long flag = 0;
		try
		{
			flag = annot.getFlags();
		}
		catch (PDFException ex)
		{
			// On failure the flag stays 0, so the annotation counts as visible.
			ex.printStackTrace();
		}

		// Visible only when bits 1, 2 and 0x20 are all clear, so flags of 4 count as visible and
		// flags of 0x22 do not.
		return ((flag & 1L) == 0) &&
				((flag & 2L) == 0) &&
				((flag & 0x20L) == 0);
	}

	/**
	 * Checks the code against a fixed set of emoji code points and ranges,
	 * surrogate values and a few control characters.
	 */
	public static boolean isEmojiCharacter(int code)
	{
		// Also returns true for 0x0, tab and carriage return, so a caller that filters with it
		// drops those characters too.
		return code == 0x0 ||
				code == 0x9 ||
				code == 0xa9 ||
				code == 0xae ||
				code == 0x303d ||
				code == 0x3030 ||
				code == 0x2B55 ||
				code == 0x2b1c ||
				code == 0x2b1b ||
				code == 0x2B50 ||

				(code >= 0x1F0CF && code <= 0x1F6B8) ||

				code == 0xd ||
				code == 0xDE0D ||

				(code >= 0x2100 && code <= 0x27FF) ||
				(code >= 0x2B05 && code <= 0x2B07) || // arrows
				(code >= 0x2934 && code <= 0x2935) || // arrows
				(code >= 0x203C && code <= 0x2049) || // exclamation
				(code >= 0x3297 && code <= 0x3299) ||

				(code >= 0x1F600 && code <= 0x1F64F) || // Emoticons
				(code >= 0xDC00 && code <= 0xE678);
	}
}
