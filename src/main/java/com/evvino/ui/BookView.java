/*
 * A custom view that draws one chapter page from the records in Chapter.mHead: stacked background
 * pictures, sentence text placed line by line, and optional exercise pictures, options and
 * answers. All page drawing goes through ScaleRatio and the screen-pixel offsets OffsetX and
 * OffsetY, which touch drags, zoom and MonitorScroll change and onDraw clamps. Init must supply
 * the chapter before anything is drawn. setBookWavStart picks the playing sentence, which onDraw
 * colours by how far mplayerCurpos has got through its audio span. setId_drawPanel and
 * restoreState switch between the whole page and a single panel's content, saving and restoring
 * the page offsets.
 */
package com.evvino.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.evvino.lsp.LSP_Bok_Content;
import com.evvino.lsp.LSP_Bok_Content.LSP_Bok_Head;
import com.evvino.lsp.LSP_Bok_Content.LSP_Bok_Head.Book_EnREC;
import com.evvino.lsp.LSP_Bok_Content.LSP_Bok_Head.Book_PanelREC;
import com.evvino.lsp.LSP_Bok_Content.LSP_Bok_Head.LSP_SentenceREC;
import com.evvino.lsp.LSP_Bok_Content.LSP_Bok_Head.LinePoseRec;
import com.evvino.lsp.MyString;
import com.evvino.ui.PPTView.PPTClickListener;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.util.Timer;

public class BookView extends View {
	/**
	 * Color_Normal is for sentences that are not playing, Color_Playing for the part of the
	 * playing sentence not yet reached, and Color_Working for the part already reached.
	 */
	private final int Color_Normal = Color.BLACK;
	private final int Color_Playing = Color.RED;
	private final int Color_Working = Color.BLUE;

	/**
	 * Builds the 6 by 9 typeface table once, on the first call, with FontName choosing the family
	 * and FontStyle the style. Only the upper bounds are checked, so callers must pass
	 * non-negative indices. Example: (2, 1) gives family 2 in bold, (0, 4) gives NORMAL again
	 * because the style table repeats, and (6, 0) falls back to the asset typeface.
	 */
	public Typeface getFontTypeface(int FontName, int FontStyle) {
		if (typefaceInstanceArray == null) {
			final int typeCnt = 6;
			final int styleCnt = 9;
			// Array.newInstance with two dimensions returns a Typeface[6][9] whose cells all start
			// as null.
			typefaceInstanceArray = (Typeface[][]) Array.newInstance(
					Typeface.class, new int[] { typeCnt, styleCnt });
			for (int i = 0; i < typefaceInstanceArray.length; i++) {
				for (int j = 0; j < typefaceInstanceArray[i].length; j++) {
					typefaceInstanceArray[i][j] = Typeface
							.create(FrontName[i], FrontStyle[j]);
				}
			}
		}
		// The fallback typeface is loaded once and then kept, even on calls that do not need it.
		if (typefaceInstance == null) {
			typefaceInstance = Typeface.createFromAsset(mcontext.getAssets(),
					"font/cour.ttf");
		}
		return FontName < typefaceInstanceArray.length
				&& FontStyle < typefaceInstanceArray[FontName].length ? typefaceInstanceArray[FontName][FontStyle]
				: typefaceInstance;
	}

	private void ResetFollowState() {
		FollowState = FOLLOWSTATE_NULL;
	}

	private PPTClickListener clickListener;

	public void setOnClickListener(PPTClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public int getId_drawPanel() {
		return id_drawPanel;
	}

	public int getBookWavStart() {
		return BookWavStart;
	}

	/**
	 * A value of -1 is ignored. Otherwise the first sentence whose ChiWavStart equals the new
	 * value becomes the playing sentence. If none matches, PlayingSentenceIdx keeps its old value.
	 * MonitorScroll then brings that sentence into view.
	 */
	public void setBookWavStart(int bookWavStart) {
		Log.i("BookView", "setBookWavStart");
		if (bookWavStart != -1) {
			BookWavStart = bookWavStart;
			if (Chapter.mHead.SentenceSeg != null) {
				for (int i = 0; i < Chapter.mHead.SentenceSeg.length; i++) {
					LSP_SentenceREC sentence = Chapter.mHead.SentenceSeg[i];
					if (sentence.ChiWavStart == BookWavStart) {
						PlayingSentenceIdx = i;
						break;
					}
				}
			}
			invalidate();
			MonitorScroll();
		}
	}

	/**
	 * A nonzero id is a 1-based index into Book_Panel. Page offsets are saved only on the switch
	 * from page mode, so moving from panel to panel keeps the page position for restoreState. An
	 * id of zero leaves panel mode without restoring the offsets.
	 */
	public void setId_drawPanel(int id_drawPanel) {
		this.id_drawPanel = id_drawPanel;
		if (id_drawPanel != 0) {
			if (!drawPanel) {
				OffsetX_Record = OffsetX;
				OffsetY_Record = OffsetY;
				Last_OffsetY_Change_Record = Last_OffsetY_Change;
			}
			drawPanel = true;
		} else
			drawPanel = false;
		invalidate();
	}

	/**
	 * Clamps both offsets to the range from 0 to the scaled content size minus the view size.
	 * Example: Width 800 at ScaleRatio 1.5 in a 1080-pixel view gives a maximum OffsetX of 120.
	 * Content smaller than the view gives a maximum of 0. In panel mode the height used is the
	 * panel's shown height, not bokHeight.
	 */
	private void CheckContentOffset() {
		Log.i("BookView", "CheckContentOffset");
		if (OffsetX < 0)
			OffsetX = 0;
		else {
			int maxOffsetX = (int) (Chapter.mHead.Width * ScaleRatio - getWidth());
			if (maxOffsetX < 0) {
				maxOffsetX = 0;
			}
			if (OffsetX > maxOffsetX) {
				OffsetX = maxOffsetX;
			}
		}
		if (OffsetY < 0)
			OffsetY = 0;
		else // max offset
		{
			int showHeight;
			if (drawPanel) {
				Book_PanelREC Book_Panel = Chapter.mHead.Book_Panel[id_drawPanel - 1];
				showHeight = Book_Panel.ShowPose.Height;
			} else {
				showHeight = Chapter.mHead.bokHeight;
			}
			int maxOffsetY = (int) (showHeight * ScaleRatio - getHeight());
			if (maxOffsetY < 0)
				maxOffsetY = 0;

			if (OffsetY > maxOffsetY)
				OffsetY = maxOffsetY;
		}
	}

	/**
	 * Draws nothing until Init has set a chapter with a head. The offsets are in screen pixels but
	 * the canvas is already scaled, so the translation divides them by ScaleRatio. Example:
	 * OffsetY 300 at scale 1.5 moves the page up by 200 page units.
	 */
	protected void onDraw(Canvas canvas) {
		if (Chapter == null || Chapter.mHead == null)
			return;
		Paint paint = new Paint();
		// A change in view width recomputes the zoom limits before clamping, so the clamp uses the
		// new scale.
		if (DisplayWidth != getWidth())
			ResetDisplaySize();
		CheckContentOffset();
		canvas.save();
		canvas.scale(ScaleRatio, ScaleRatio);
		canvas.translate(-OffsetX / ScaleRatio, -OffsetY / ScaleRatio);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		LSP_SentenceREC sentence;
		int i, j;
		// An exercise that is not shown with text draws only the exercise, and only in page mode.
		// It then returns early, restoring the canvas to balance save() and clearing Clicked as
		// the normal path does.
		if (Chapter.mHead.ExerciseHead == null) {
			DrawBackGround(canvas);
		} else {
			if (!Chapter.mHead.ExerciseShowWithText) {
				if (!drawPanel)
					DrawExcercise(canvas, 1);
				canvas.restore();
				Clicked = false;
				return;
			}
			DrawBackGround(canvas);
			if (!drawPanel)
				DrawExcercise(canvas, 1);
		}

		if (Chapter.mHead.SentenceSeg != null) {
			for (i = 0; i < Chapter.mHead.SentenceSeg.length; i++) {
				// A sentence is skipped if its Book_En record places it in a hidden panel while in
				// page mode, outside the current panel while in panel mode, or if its TypeID is 4,
				// 7 or 8. A sentence with no Book_En record is drawn in both modes.
				if ((Chapter.mHead.Book_En != null)
						&& (Chapter.mHead.Book_En.length > i)
						&& (Chapter.mHead.Book_En[i] != null)) {
					Book_EnREC Book_En = Chapter.mHead.Book_En[i];
					if ((!drawPanel && ((Book_En.LocatePanel != 0) && (Chapter.mHead.Book_Panel[Book_En.LocatePanel - 1].PanelVisible != 1)))
							|| (drawPanel && ((Book_En.LocatePanel == 0) || (Book_En.LocatePanel != id_drawPanel)))
							|| (Chapter.mHead.Book_En[i].TypeID > 3 && ((Chapter.mHead.Book_En[i].TypeID == 4) || (Chapter.mHead.Book_En[i].TypeID == 7) || (Chapter.mHead.Book_En[i].TypeID == 8)))) {
						continue;
					}
				}
				sentence = Chapter.mHead.SentenceSeg[i];
				String text = Chapter.mHead.getSentenceText(i, showChinese,
						false);
				if (text == null)
					continue;
				int color = Color_Normal;
				int CurTextPos = 0;
				// Reading progress is proportional to elapsed audio time. Example: a 40-character
				// text with WavLen 2000 at CurWavPos 500 gives CurTextPos 10, clamped to between 0
				// and the text length.
				if (PlayingSentenceIdx == i) {
					color = Color_Playing;
					int CurWavPos = mplayerCurpos - sentence.WavStart;
					if (sentence.WavLen > 0) {
						CurTextPos = text.length() * CurWavPos
								/ sentence.WavLen;
						if (CurTextPos > text.length())
							CurTextPos = text.length();
						if (CurTextPos < 0)
							CurTextPos = 0;

						// Turns the character count into a GBK byte count, because line Start and
						// Count are byte positions. A negative byte begins a two-byte character,
						// so its second byte is stepped over. For "ab" plus one double-byte
						// character the loop ends at 4. If the encoding is unavailable, progress
						// drops to 0.
						try {
							byte[] tempb = text.substring(0, CurTextPos)
									.getBytes("GBK");

							for (CurTextPos = 0; CurTextPos < tempb.length; CurTextPos++) {
								if (tempb[CurTextPos] < 0)
									if (CurTextPos + 1 >= tempb.length)
										break;
									else
										CurTextPos++;
							}

						} catch (UnsupportedEncodingException e) {
							CurTextPos = 0;
						}
					}
				}

				Paint paint1 = new Paint();
				paint1.setColor(color);
				Typeface typeface = getFontTypeface(
						sentence.Position.frontName,
						sentence.Position.FrontStyle);
				paint1.setTypeface(typeface);
				paint1.setTextSize(sentence.Position.FrontHeight);
				paint1.setAntiAlias(true);
				paint1.setSubpixelText(true);

				// Each sentence has at most four lines, and the first line with Count <= 0 ends
				// the list. Start is a 1-based byte offset, hence the -1.
				for (j = 0; j < 4; j++) {
					LinePoseRec linePosition = sentence.Position.ShowLines[j];
					if (linePosition.Count <= 0)
						break;
					try {
						String lineText = GetStrByBytes(text,
								linePosition.Start - 1, linePosition.Count);
						float x = (float) (Math.round(sentence.Position.left
								+ linePosition.Rect.Left) * 1.0);
						float y;
						// drawText takes a baseline, so FrontHeight is added to the line top.
						// Panel mode measures from the panel top, while page mode uses getNewTop
						// to close the gaps left by hidden panels.
						if (drawPanel) {
							y = getNewPanelTop(sentence.Position.top)
									+ linePosition.Rect.Top
									+ sentence.Position.FrontHeight;
						} else {
							y = getNewTop(sentence.Position.top)
									+ linePosition.Rect.Top
									+ sentence.Position.FrontHeight;
						}
						// The visible band in page units runs from OffsetY/ScaleRatio to
						// (OffsetY+height)/ScaleRatio. Lines lying wholly outside it, with a
						// 20-unit margin, are not drawn.
						if (((OffsetY + getHeight()) / ScaleRatio < y - 20)
								|| OffsetY / ScaleRatio > y
										+ sentence.Position.FrontHeight + 20) {
							continue;
						}
						// A line starting after the progress byte is drawn all in Color_Playing,
						// and a line ending at or before it all in Color_Working. A line that
						// straddles it is drawn in Color_Playing and then overdrawn with its
						// reached prefix. Example: Start 11, CurTextPos 15 gives a 5-byte prefix
						// in Color_Working.
						if (PlayingSentenceIdx == i) {
							if (linePosition.Start > CurTextPos) {
								paint1.setColor(Color_Playing);
								canvas.drawText(lineText, x, y, paint1);
							} else if (linePosition.Start + linePosition.Count <= CurTextPos) {
								paint1.setColor(Color_Working);
								canvas.drawText(lineText, x, y, paint1);
							} else {
								paint1.setColor(Color_Playing);
								canvas.drawText(lineText, x, y, paint1);

								paint1.setColor(Color_Working);
								String lineText1 = GetStrByBytes(text,
										linePosition.Start - 1, CurTextPos
												- linePosition.Start + 1);
								canvas.drawText(lineText1, x, y, paint1);
							}
						} else {
							canvas.drawText(lineText, x, y, paint1);
						}
					} catch (Exception e) {
					}
				}
			}
		}
		// The hint overlay is drawn after restore, so it uses unscaled screen coordinates.
		canvas.restore();
		if (!drawPanel)
			DrawHint(canvas);
		Clicked = false;
	}

	/**
	 * Draws one exercise text record offset by (x, y). The picture is drawn only if PictureNo is
	 * between 1 and the picture count. The lines of Sentences[TextLn] follow in Color_Normal, and
	 * the first empty line ends the whole method.
	 */
	protected void ExerciseTextOut(Canvas canvas, int SentID, int x, int y) {
		LSP_Bok_Head.ExerciseHeadRec.ExerciseTextRec mText = Chapter.mHead.ExerciseHead.ExerciseText[SentID];
		if (mText.PictureNo > 0 && mText.PictureNo <= Chapter.mHead.PicturesData.length) {
			LSP_Bok_Head.PicturesRec pic = Chapter.mHead.PicturesData[mText.PictureNo - 1];
			int x1 = x + mText.PicturePose.Left;
			int y1 = y + mText.PicturePose.Top;
			ccDrawPic(canvas, x1, getNewTop(y1), pic);
		}

		if (mText.TextLn >= 0 && mText.TextLn < Chapter.mHead.Sentences.length) {
			String text = Chapter.mHead.Sentences[mText.TextLn];
			for (int j = 0; j < mText.Lines.length; j++) {
				LinePoseRec linePosition = mText.Lines[j];
				if (linePosition.Count <= 0)
					return;
				try {
					String lineText = GetStrByBytes(text, linePosition.Start
							- 1, linePosition.Count);
					int x1 = x + linePosition.Rect.Left;
					int y1 = linePosition.Rect.Top + y + mText.FontHeight;
					ccDrawTextOut(canvas, x1, getNewTop(y1), lineText,
							Color_Normal, mText.FontName, mText.FontStyle,
							mText.FontHeight);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Rebuilds the colour from its red, green and blue parts, so the result is always fully
	 * opaque. Example: 0x00FF0000 becomes 0xFFFF0000.
	 */
	protected int GetDelphiColor(int color) {
		return Color.rgb(Color.red(color), Color.green(color),
				Color.blue(color));
	}

	/**
	 * PictureNo is 1-based, and zero or less means the record has no picture.
	 */
	protected void DrawExcerciseBack(Canvas canvas, int index) {
		LSP_Bok_Head.ExerciseHeadRec.ExerciseTextRec mText = Chapter.mHead.ExerciseHead.ExerciseText[index];

		if (mText.PictureNo > 0) {
			int x = mText.left + mText.PicturePose.Left;
			int y = mText.top + mText.PicturePose.Top;
			LSP_Bok_Head.PicturesRec pic = Chapter.mHead.PicturesData[mText.PictureNo - 1];
			ccDrawPic(canvas, x, getNewTop(y), pic);
		}
	}

	/**
	 * Unlike ExerciseTextOut, the text is drawn at the record's own left and top, in the record's
	 * colour.
	 */
	protected void DrawExcerciseText(Canvas canvas, int index) {
		LSP_Bok_Head.ExerciseHeadRec.ExerciseTextRec mText = Chapter.mHead.ExerciseHead.ExerciseText[index];
		if (mText.TextLn >= 0 && mText.TextLn < Chapter.mHead.Sentences.length) {
			String text = Chapter.mHead.Sentences[mText.TextLn];
			for (int j = 0; j < mText.Lines.length; j++) {
				LinePoseRec linePosition = mText.Lines[j];
				if (linePosition.Count <= 0)
					return;
				try {
					String lineText = GetStrByBytes(text, linePosition.Start
							- 1, linePosition.Count);
					int x = mText.left + linePosition.Rect.Left;
					int y = mText.top + linePosition.Rect.Top;
					ccDrawTextOut(canvas, x, getNewTop(y), lineText,
							GetDelphiColor(mText.Color), mText.FontName,
							mText.FontStyle, mText.FontHeight);
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * idxy[0] selects the exercise and idxy[1] is a 1-based option number mapped to
	 * SelectionPose[ExerciseStyle - option]. It draws the same picture that DrawExcerciseData puts
	 * on the chosen option.
	 */
	protected void DrawChoiceAnswer(Canvas canvas, int[] idxy) {
		LSP_Bok_Head.ExerciseHeadRec.ExerciseDataRec EData = Chapter.mHead.ExerciseHead.ExerciseData[idxy[0]];
		int exerType = EData.ExerciseStyle;
		ccDrawPic(
				canvas,
				EData.left + EData.SelectionPose[exerType - idxy[1]].left,
				EData.top + EData.SelectionPose[exerType - idxy[1]].top,
				Chapter.mHead.PicturesData[Chapter.mHead.PictureCount - 2]);
	}

	/**
	 * An ExerciseStyle above zero is the number of options. The last picture in PicturesData marks
	 * every option, the second-to-last marks the chosen one, and the third-to-last is drawn when
	 * the choice matches the answer. CurAnswer must be a decimal option number, or parseInt
	 * throws.
	 */
	protected void DrawExcerciseData(Canvas canvas, int index) {
		LSP_Bok_Head.ExerciseHeadRec.ExerciseDataRec EData = Chapter.mHead.ExerciseHead.ExerciseData[index];
		String TrueAnswer = Chapter.mHead.Sentences[EData.AnswerLn];
		int exerType = EData.ExerciseStyle;

		if (exerType > 0) {
			for (int i = 1; i <= exerType; i++) {
				ccDrawPic(
						canvas,
						EData.left + EData.SelectionPose[exerType - i].left,
						getNewTop(EData.top
								+ EData.SelectionPose[exerType - i].top),
						Chapter.mHead.PicturesData[Chapter.mHead.PictureCount - 1]);
			}
			if (!TextUtils.isEmpty(EData.CurAnswer) ) {
				int id = Integer.parseInt(EData.CurAnswer);
				ccDrawPic(canvas, EData.left
						+ EData.SelectionPose[exerType - id].left,
						getNewTop(EData.top
								+ EData.SelectionPose[exerType - id].top),
						Chapter.mHead.PicturesData[Chapter.mHead.PictureCount - 2]);
				// The option number maps to a letter in reverse. Example: with 4 options, option 4
				// gives c = 0 and "A", and option 1 gives c = 3 and "D". Values of c outside 0 to
				// 4 leave the letter empty.
				int c = exerType - id;
				String curAns = "";
				if (c == 0)
					curAns = "A";
				else if (c == 1)
					curAns = "B";
				else if (c == 2)
					curAns = "C";
				else if (c == 3)
					curAns = "D";
				else if (c == 4)
					curAns = "E";
				ccDrawTextOut(canvas, EData.left + EData.AnswerPose.Left,
						getNewTop(EData.top + EData.AnswerPose.Top), curAns,
						Color_Normal, EData.fontName, EData.FontStyle,
						EData.FontHeight);
				if (EData.showAnswer) {
					// A correct choice gets a mark at the exercise origin. A wrong one has the
					// true answer written over the chosen letter in red.
					if (TrueAnswer.equals(curAns))
						ccDrawPic(canvas, EData.left, getNewTop(EData.top),
								Chapter.mHead.PicturesData[Chapter.mHead.PictureCount - 3]);
					else
						ccDrawTextOut(canvas, EData.left + EData.AnswerPose.Left,
								getNewTop(EData.top + EData.AnswerPose.Top), TrueAnswer,
								Color.RED, EData.fontName, EData.FontStyle,
								EData.FontHeight);
				}
			}
		} else {
			// An ExerciseStyle of zero or less fills the answer box with TestColor and writes the
			// true answer in red.
			ccDrawRect(canvas, EData.left, getNewTop(EData.top),
					EData.AnswerPose, GetDelphiColor(Chapter.mHead.ExerciseHead.TestColor));
			ccDrawTextOut(canvas, EData.left + EData.AnswerPose.Left,
					getNewTop(EData.top + EData.AnswerPose.Top), TrueAnswer,
					Color.RED, EData.fontName, EData.FontStyle,
					EData.FontHeight);
		}
	}

	/**
	 * Draws in three passes, pictures first, then answer data, then text, so that text lies on top
	 * of the pictures and boxes.
	 */
	protected void DrawExcercise(Canvas canvas, int Sign) {
		Chapter.mHead.ExerciseHead.CurExercise = 1;

		int i;
		for (i = 0; i < Chapter.mHead.ExerciseHead.ExerciseTextCount; i++)
			DrawExcerciseBack(canvas, i);

		for (i = 0; i < Chapter.mHead.ExerciseHead.ExerciseDataCount; i++)
			DrawExcerciseData(canvas, i);

		for (i = 0; i < Chapter.mHead.ExerciseHead.ExerciseTextCount; i++)
			DrawExcerciseText(canvas, i);
	}

	protected void ccDrawRect(Canvas canvas, int l, int t, int r, int b, int c) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setColor(c);
		Rect rect = new Rect();
		rect.set(l, t, r, b);
		canvas.drawRect(rect, paint);
	}

	/**
	 * The rectangle is TextRec offset by (l, t). Example: l 10, t 20 with Left 5, Top 6, Wide 100
	 * and Height 30 gives (15, 26, 115, 56).
	 */
	protected void ccDrawRect(Canvas canvas, int l, int t,
			LSP_Bok_Head.TextRectRec TextRec, int c) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setColor(c);
		Rect rect = new Rect();
		rect.set(TextRec.Left + l, TextRec.Top + t, TextRec.Wide
				+ TextRec.Left + l, TextRec.Height + TextRec.Top + t);
		canvas.drawRect(rect, paint);
	}

	/**
	 * Uses the same visible-band test as the sentence lines, with the picture height as the
	 * extent, then leaves the drawing to the picture record.
	 */
	protected void ccDrawPic(Canvas canvas, int l, int t,
			LSP_Bok_Head.PicturesRec pic) {
		if (((OffsetY + getHeight()) / ScaleRatio < t - 20)
				|| OffsetY / ScaleRatio > t + pic.height + 20) {
			return;
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		pic.drawPic(canvas, l, t, paint, this, OffsetY, ScaleRatio);
	}

	/**
	 * Text is drawn with courierTypeface at size fh - 3 with its baseline at t + fh - 3, so it
	 * sits inside a box of height fh starting at t.
	 */
	protected void ccDrawTextOut(Canvas canvas, int l, int t, String txt,
			int c, int fn, int fs, int fh) {
		if (((OffsetY + getHeight()) / ScaleRatio < t - 20)
				|| OffsetY / ScaleRatio > t + fh + 20) {
			return;
		}
		Paint paint = new Paint();
		paint.setColor(c);
		paint.setTypeface(courierTypeface);
		paint.setTextSize(fh - 3);
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		canvas.drawText(txt, l, t + fh - 3, paint);
	}

	protected void DrawBackGround(Canvas canvas) {
		int i;
		int k = 0;
		// The white fill extends 100 units past the page width and height.
		ccDrawRect(canvas, 0, getNewTop(0), Chapter.mHead.Width + 100,
				Chapter.mHead.bokHeight + 100, Color.WHITE);

		Bitmap blank = null;
		Canvas c = null;
		// In panel mode the background pictures are drawn into an offscreen RGB_565 bitmap the
		// size of the panel, which is then drawn onto the page canvas at (0, 0).
		if (drawPanel) {
			Book_PanelREC Book_Panel = Chapter.mHead.Book_Panel[id_drawPanel - 1];
			blank = Bitmap.createBitmap(Chapter.mHead.Width,
					Book_Panel.ShowPose.Height, Bitmap.Config.RGB_565);
			c = new Canvas(blank);
			ccDrawRect(c, 0, 0, Chapter.mHead.Width, Book_Panel.ShowPose.Height,
					Color.WHITE);
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		// Background pictures are the first BackPictureCount entries of PicturesData, stacked
		// vertically. k adds up their heights, so heights of 600 and 400 start at 0 and 600 before
		// the top adjustment.
		if (Chapter.mHead.BackPictureCount > 0
				&& Chapter.mHead.PicturesData != null)
			for (i = 0; i < Chapter.mHead.BackPictureCount; i++) {
				LSP_Bok_Head.PicturesRec pic = Chapter.mHead.PicturesData[i];
				if (drawPanel) {
					Book_PanelREC Book_Panel = Chapter.mHead.Book_Panel[id_drawPanel - 1];
					// In panel mode, only pictures whose panel-relative top is within the panel
					// height are drawn.
					if (getNewPanelTop(k) <= Book_Panel.ShowPose.Height) {
						Rect dst = new Rect(0, getNewPanelTop(k), pic.width,
								getNewPanelTop(k) + pic.height);
						pic.drawBitmap(c, dst, paint, this, OffsetY, ScaleRatio);
					}
				} else {
					if (getNewTop(k) < k) {
					}
					ccDrawPic(canvas, 0, getNewTop(k), pic);
				}
				k += pic.height;
			}
		if (drawPanel) {
			canvas.drawBitmap(blank, 0, 0, paint);
		}

		// Draw pictures
		if (Chapter.mHead.SentenceSeg != null) {
			for (i = 0; i < Chapter.mHead.SentenceSeg.length; i++) {
				// This test is the reverse of the skip test in onDraw, so a sentence's picture is
				// drawn exactly when its text would be.
				if ((Chapter.mHead.Book_En == null)
						|| (Chapter.mHead.Book_En.length <= i)
						|| (Chapter.mHead.Book_En[i] == null)
						|| (((!drawPanel && ((Chapter.mHead.Book_En[i].LocatePanel == 0)
								|| (Chapter.mHead.Book_Panel[Chapter.mHead.Book_En[i].LocatePanel - 1].PanelVisible == 1)))
								|| (drawPanel && (Chapter.mHead.Book_En[i].LocatePanel != 0) && (Chapter.mHead.Book_En[i].LocatePanel == id_drawPanel)))
								&& ((Chapter.mHead.Book_En[i].TypeID <= 3)
										|| ((Chapter.mHead.Book_En[i].TypeID != 4)
												&& (Chapter.mHead.Book_En[i].TypeID != 7)
												&& (Chapter.mHead.Book_En[i].TypeID != 8))))) {
					LSP_SentenceREC sentence = Chapter.mHead.SentenceSeg[i];

					if (sentence.Position.PictureNo > 0
							&& sentence.Position.PictureNo <= Chapter.mHead.PicturesData.length) {
						LSP_Bok_Head.PicturesRec pic = Chapter.mHead.PicturesData[sentence.Position.PictureNo - 1];
						int x = sentence.Position.left
								+ sentence.Position.PicturePose.Left;
						int y = sentence.Position.top
								+ sentence.Position.PicturePose.Top;
						if (drawPanel)
							ccDrawPic(canvas, x, getNewPanelTop(y), pic);
						else
							ccDrawPic(canvas, x, getNewTop(y), pic);
					}
				}
			}
		}
	}

	/**
	 * Maps a page y past each hidden panel up by that panel's height, closing the gap it leaves.
	 * Example: a hidden panel with Top 1000 and Height 300 has a threshold of 1250, so 1400
	 * becomes 1100 while 1200 is unchanged. Only the first Book_Panel_Count entries are checked.
	 */
	private int getNewTop(int top) {
		int newTop = top;
		// 小窗口
		if (Chapter.mHead.Book_Panel != null) {
			for (int i = 0; i < Chapter.mHead.Book_Panel_Count; i++) {
				Book_PanelREC Book_Panel = Chapter.mHead.Book_Panel[i];
				if (Book_Panel.PanelVisible != 1) {
					if (top > Book_Panel.ShowPose.Top
							+ Book_Panel.ShowPose.Height - 50) {
						newTop -= Book_Panel.ShowPose.Height;
					}
				}
			}
		}
		return newTop;
	}

	/**
	 * Gives y relative to the top of the current panel, so id_drawPanel must be at least 1.
	 */
	private int getNewPanelTop(int top) {
		int newTop = top;
		// 小窗口
		Book_PanelREC Book_Panel = Chapter.mHead.Book_Panel[id_drawPanel - 1];
		newTop -= Book_Panel.ShowPose.Top;
		return newTop;
	}

	/**
	 * Draws a debug overlay only when InDebug is set. Each line is 30 pixels below the previous
	 * one.
	 */
	private void DrawHint(Canvas canvas) {
		if (InDebug) {
			Paint paint = new Paint();
			paint.setColor(Color.RED);
			Typeface typeface = Typeface.create("serif", Typeface.NORMAL);
			paint.setTextSize(20);// 设置字体大小
			paint.setTypeface(typeface);// 设置字体
			paint.setAntiAlias(true);

			int height = 30;
			String str = MyString.Format("OffsetX:{0}", OffsetX);
			canvas.drawText(str, 0, getNewTop(height), paint);

			height += 30;
			str = MyString.Format("OffsetY:{0}", OffsetY);
			canvas.drawText(str, 0, getNewTop(height), paint);

			height += 30;
			str = MyString.Format("isVerticalScrollBarEnabled:{0}",
					isVerticalScrollBarEnabled());
			canvas.drawText(str, 0, getNewTop(height), paint);

			height += 30;
			str = MyString.Format("Clicked:{0}", Clicked);
			canvas.drawText(str, 0, getNewTop(height), paint);

			height += 30;
			str = MyString.Format("PlayType:{0}", PlayType);
			canvas.drawText(str, 0, getNewTop(height), paint);

			height += 30;
			str = MyString.Format("SeekPos:{0}", SeekPos);
			canvas.drawText(str, 0, getNewTop(height), paint);

			height += 30;
			str = MyString.Format("PicCnt:{0}", Chapter.mHead.BackPictureCount);
			canvas.drawText(str, 0, getNewTop(height), paint);

			height += 30;
			str = MyString.Format("ID:{0}", Chapter.mHead.BokId);
			canvas.drawText(str, 0, getNewTop(height), paint);

			height += 30;
			str = MyString.Format("PlayingSentenceIdx:{0}", PlayingSentenceIdx);
			canvas.drawText(str, 0, getNewTop(height), paint);

			if (PlayingSentenceIdx >= 0) {
				LSP_SentenceREC sentence = Chapter.mHead.SentenceSeg[PlayingSentenceIdx];
				height += 30;
				str = MyString.Format("EnWaveStart:{0}", sentence.WavStart);
				canvas.drawText(str, 0, getNewTop(height), paint);

				height += 30;
				str = MyString.Format("EnWaveLen:{0}", sentence.WavLen);
				canvas.drawText(str, 0, getNewTop(height), paint);

				height += 30;
				str = MyString.Format("sentenceLeft:{0}",
						sentence.Position.left);
				canvas.drawText(str, 0, getNewTop(height), paint);
				height += 30;
				str = MyString.Format("sentenceTop:{0}", sentence.Position.top);
				canvas.drawText(str, 0, getNewTop(height), paint);
			}
		}
	}

	/**
	 * Encodes the whole text as GBK and decodes bytes offset to offset+len, because the layout
	 * records address text in GBK bytes. A range outside the bytes throws
	 * IndexOutOfBoundsException, which the drawing callers catch. An encoding failure returns an
	 * empty string.
	 */
	private String GetStrByBytes(String text, int offset, int len) {
		String result = "";
		try {
			byte[] buf = text.getBytes("GBK");
			result = new String(buf, offset, len, "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return result;
	}

	private static final int DOUBLECLICK_INTERVAL = 1200;
	private static final int TIMER_INTERVAL = 40;
	private static final int TIMER_SCROLL_INTERVAL = 30;
	private static final int MESSAGECODE_TIMER = 18;
	private static final int MESSAGEScroll_TIMER = 19;
	private static final int PLAYTYPE_CHAPTER = 1;
	private static final int PLAYTYPE_SENTENCE = 2;
	private static final int PLAYTYPE_path = 3;
	private static final int FOLLOWSTATE_CHECKPOSITON = 0;
	private static final int FOLLOWSTATE_WAITINGRECORD = 1;
	private static final int FOLLOWSTATE_NULL = 2;
	private static final int REPEATSTATE_STOPPED = 0;
	private static final int REPEATSTATE_LISTENING = 1;
	private static final int REPEATSTATE_WAITINGELAPSE = 2;
	private static final int RepeatInterval = 1000;
	private static final int Tool_Hide_INTERVAL = 30000;// 30S
	private static boolean StopClicked;
	private Timer mTimerScroll;
	private int Tool_Hide_Counter = 0;
	private int ClickElapse = 0;

	private boolean SeekToPlay = false;
	private int SeekToPlayPos = 0;
	private int SeekPos = 0;
	private boolean ScaleMaximized = false;
	private boolean FollowOption = false;
	/**
	 * ResetFollowState puts this back to FOLLOWSTATE_NULL.
	 */
	private int FollowState = FOLLOWSTATE_NULL;
	private boolean RepeatOption = false;
	private int RepeatElapse = 0;
	private int RepeatState = REPEATSTATE_STOPPED;

	private int OffsetX = 0;
	private int OffsetY = 0;
	private float Scroll_Y_Speed = 0;
	private float Last_OffsetY_Change = 0;

	private long Milisecond_Playtime = 0;
	private long Milisecond_Systemtime = 0;
	private int Getposition_State = 0;
	private int LastPointSentID = 0;
	private Handler TimerHandler;
	private boolean tapplaying = false;
	private boolean toolShow = true;
	private int CurExercise = 0;
	private int CurParograph = 0;
	private int ignoreHeight = 0;
	private boolean listenTestScroll = false; // 是否听测滚动
	/**
	 * True while a single panel is shown alone instead of the whole page.
	 */
	public boolean drawPanel = false;
	private int id_drawPanel = 1;
	/**
	 * Page offsets saved on entering panel mode and put back by restoreState.
	 */
	private int OffsetX_Record = 0;
	private int OffsetY_Record = 0;
	private float Last_OffsetY_Change_Record = 0;
	private int currentVoiceIndex = 0;
	private int currentVoiceLength = 0;
	public boolean alreadyPlayParagraph = false;// 每段是否跟集结束

	public boolean showChinese = false;

	private boolean InDebug = false; // must set false before publish

	/**
	 * ScaleRatio is screen pixels per page unit. The minimum fits the page width to the view, and
	 * the maximum is 1.5 times that but never below 1.
	 */
	private float ScaleRatio = 1;
	private float ScaleRatio_Max = 1;
	private float ScaleRatio_Min = 1;

	/**
	 * Kept so that ResetDisplaySize can snap the scale back to the new minimum or maximum after a
	 * resize.
	 */
	private int CurScaleRatioState = 0; // 0 min,1 norm,2 max
	private float TouchX = 0;
	private float TouchY = 0;
	/**
	 * Position of the last ACTION_DOWN, used as the zoom anchor in SetScaleRatio.
	 */
	private float ClickX = 0;
	private float ClickY = 0;
	private boolean Clicked = false;
	/**
	 * onDraw recomputes the scale whenever getWidth() differs from this value.
	 */
	private int DisplayWidth = 100;
	private int DisplayHeight = 100;
	/**
	 * -1 means no sentence is playing.
	 */
	private int PlayingSentenceIdx = -1;
	private int mplayerCurpos;
	private int LastPlayType = 0;
	private int PlayType = PLAYTYPE_CHAPTER;
	private boolean PlayTypeSents = false;
	private int PlayTypeSents_Start = 0;
	private int PlayTypeSents_End = 0;
	private LSP_Bok_Content Chapter;
	private Context mcontext;
	private Typeface courierTypeface;
	private String[] FrontName = { "SimSun", "LiSu", "SimHei", "KaiTi_GB2312",
			"FangSong_GB2312", "SimSun" };
	/**
	 * Nine styles, indexed by sentence FrontStyle, with the four base styles repeating.
	 */
	private int[] FrontStyle = { Typeface.NORMAL, Typeface.BOLD,
			Typeface.ITALIC, Typeface.BOLD_ITALIC, Typeface.NORMAL,
			Typeface.BOLD, Typeface.ITALIC, Typeface.BOLD_ITALIC, Typeface.NORMAL };
	private Typeface typefaceInstance = null;
	private Typeface[][] typefaceInstanceArray = null;
	private int BookWavStart = -1;

	/**
	 * Loads courierTypeface from assets, which ccDrawTextOut uses for all exercise text.
	 */
	public BookView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mcontext = context;
		courierTypeface = Typeface.createFromAsset(mcontext.getAssets(),
				"font/Courier.ttf");
		OffsetX = 0;
		OffsetY = 0;
	}

	public boolean ToggleFollowOption(Boolean value) {
		FollowOption = value;
		return FollowOption;
	}

	public void FollowOption(boolean enable) {
		FollowOption = enable;
	}

	/**
	 * Reading the option here also resets the follow state.
	 */
	public boolean FollowOption() {
		ResetFollowState();
		return FollowOption;
	}

	public boolean RepeatOtion() {
		return RepeatOption;
	}

	public void ResetTool_Hide_Counter() {
		Tool_Hide_Counter = Tool_Hide_INTERVAL;
	}

	public void setLanguage(boolean language) {
		showChinese = language;
		invalidate();
	}

	public boolean LanguageOtion() {
		return showChinese;
	}

	public void FollowDone() {
		ResetFollowState();
	}

	public void invalidatePage() {
		invalidate();
	}

	/**
	 * Restores the page offsets saved by setId_drawPanel and leaves panel mode.
	 */
	public void restoreState() {
		scroll(OffsetX_Record, OffsetY_Record, Last_OffsetY_Change_Record);
		drawPanel = false;
		id_drawPanel = 0;
		invalidate();
	}

	/**
	 * Sets both offsets, zeroes the last drag step, and briefly shows the scroll bars. Any failure
	 * there is only printed.
	 */
	private void scroll(int OffsetX, int OffsetY, float Last_OffsetY_Change) {
		this.OffsetX = OffsetX;
		this.OffsetY = OffsetY;
		this.Last_OffsetY_Change = 0;
		try {
			awakenScrollBars();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the playing sentence on screen. It returns early if no sentence is playing, or if the
	 * sentence belongs to another or a hidden panel. Because && binds tighter than ||, the Upset1
	 * -1 and Upset2 0 test also returns early even when the Book_En entry is null.
	 */
	private void MonitorScroll() {
		Log.i("BookView", "MonitorScroll");
		if (PlayingSentenceIdx < 0)
			return;
		LSP_SentenceREC sentence;
		boolean needValidate = false;

		sentence = Chapter.mHead.SentenceSeg[PlayingSentenceIdx];

		if (Chapter.mHead.Book_En != null
				&& Chapter.mHead.Book_En.length > PlayingSentenceIdx) {
			Book_EnREC temp = Chapter.mHead.Book_En[PlayingSentenceIdx];

			if (temp != null
					&& ((drawPanel && temp.LocatePanel != id_drawPanel) || (!drawPanel && temp.LocatePanel != 0 && Chapter.mHead.Book_Panel[temp.LocatePanel - 1].PanelVisible != 1))
					|| ((Chapter.mHead.Upset1 == -1) && (Chapter.mHead.Upset2 == 0))) {
				return;
			}
		}

		// 以下为自动滚动
		int top = sentence.Position.top;
		// The loop extends top and bottom over the sentence's shown lines in page units, and
		// ScaleRatio then turns them into screen pixels. Assigning the scaled value back to an int
		// truncates it.
		int bottom = getNewTop(sentence.Position.top);

		for (int i = 0; i < 4; i++) {
			if (sentence.Position.ShowLines[i].Count > 0) {
				if (sentence.Position.top
						+ sentence.Position.ShowLines[i].Rect.Top > bottom) {
					bottom = getNewTop(sentence.Position.top)
							+ sentence.Position.ShowLines[i].Rect.Top;
				}
				if (getNewTop(sentence.Position.top)
						+ sentence.Position.ShowLines[i].Rect.Top < top) {
					top = getNewTop(sentence.Position.top
							+ sentence.Position.ShowLines[i].Rect.Top);
				}
			} else {
				break;
			}
		}

		top *= ScaleRatio;
		bottom *= ScaleRatio;

		// Near the bottom, the view pages down by a whole screen height. Example: DisplayHeight
		// 1000, OffsetY 0, bottom 980 and a scaled font of 30 gives 1010 > 940, so OffsetY becomes
		// 1000. onDraw clamps any overshoot.
		if (bottom + (int) (sentence.Position.FrontHeight * ScaleRatio) > (OffsetY + DisplayHeight - 60)) {
			OffsetY += DisplayHeight;
			needValidate = true;
			Scroll_Y_Speed = 0;
		} else if (top < OffsetY) {
			OffsetY = top;
			needValidate = true;
			Scroll_Y_Speed = 0;
		}

		// Horizontally, the view pages right by one width when the sentence starts past the right
		// edge, or jumps left to it.
		int left = (int) (sentence.Position.left * ScaleRatio);
		if (left > OffsetX + DisplayWidth) {
			OffsetX += DisplayWidth;
			needValidate = true;
		} else if (left < OffsetX) {
			OffsetX = left;
			needValidate = true;
		}
		if (needValidate) {
			invalidate();
		}
	}

	@Override
	protected int computeVerticalScrollExtent() {
		return getHeight();
	}

	@Override
	protected int computeVerticalScrollOffset() {
		return OffsetY;
	}

	@Override
	protected int computeVerticalScrollRange() {
		return 0;
	}

	/**
	 * Returns true so the view receives the whole gesture. ACTION_DOWN stops any scroll speed.
	 * ACTION_MOVE moves the offsets against the finger, with compound assignment truncating the
	 * float to int. On ACTION_UP, a movement of 16 pixels or more on either axis is a drag whose
	 * last step becomes Scroll_Y_Speed. Anything less is a tap that sets Clicked and notifies the
	 * listener unless tapplaying is set.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int distance = 16;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			TouchX = event.getX();
			TouchY = event.getY();
			ClickX = TouchX;
			ClickY = TouchY;
			Scroll_Y_Speed = 0;
			break;
		case MotionEvent.ACTION_UP:
			TouchX = event.getX();
			TouchY = event.getY();
			if (Math.abs(ClickX - TouchX) >= distance
					|| Math.abs(ClickY - TouchY) >= distance) {
				Clicked = false;
				// 自动滚屏速度
				Scroll_Y_Speed = Last_OffsetY_Change;
			} else {
				if (!tapplaying) {
					Clicked = true;
					if(clickListener!=null)clickListener.onClick(this);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float x = event.getX();
			float y = event.getY();
			float scrollByX = x - TouchX;
			float scrollByY = y - TouchY;
			TouchX = x;
			TouchY = y;
			OffsetX -= scrollByX;
			OffsetY -= scrollByY;
			Last_OffsetY_Change = -scrollByY;
			try {
				awakenScrollBars();
			} catch (Exception e) {
				e.printStackTrace();
			}
			invalidate();
			break;
		}
		return true;
	}

	/**
	 * The value is clamped to the zoom limits. When zooming in, the offsets are moved so that the
	 * point under the last touch stays put. Example: OffsetY 100 and ClickY 200 going from 1 to
	 * 1.5 gives (300 * 1.5) - 200 = 250. Zooming out leaves the offsets for onDraw to clamp.
	 */
	public void SetScaleRatio(float value) {
		if (value < ScaleRatio_Min)
			value = ScaleRatio_Min;
		else if (value > ScaleRatio_Max)
			value = ScaleRatio_Max;
		if (value > ScaleRatio) {
			OffsetX = (int) ((OffsetX + ClickX) * value / ScaleRatio - ClickX);
			OffsetY = (int) ((OffsetY + ClickY) * value / ScaleRatio - ClickY);
		}
		ScaleRatio = value;
		if (ScaleRatio == ScaleRatio_Min)
			CurScaleRatioState = 0;
		else if (ScaleRatio == ScaleRatio_Max)
			CurScaleRatioState = 2;
		else
			CurScaleRatioState = 1;
		invalidate();
	}

	/**
	 * The minimum scale is view width over page width. Example: 1080 / 720 gives 1.5 with a
	 * maximum of 2.25, while 360 / 720 gives 0.5 with a maximum raised to 1.0. OffsetY is rescaled
	 * in proportion to the scale change, and OffsetX is not.
	 */
	public void ResetDisplaySize() {
		float BackRatio;
		DisplayWidth = getWidth();
		DisplayHeight = getHeight();
		ScaleRatio_Min = FloatDiv(DisplayWidth, Chapter.mHead.Width);
		ScaleRatio_Max = ScaleRatio_Min * 1.5f;
		if (ScaleRatio_Max < 1.0f) {
			ScaleRatio_Max = 1.0f;
		}
		BackRatio = ScaleRatio;
		if (CurScaleRatioState == 0) {
			ScaleRatio = ScaleRatio_Min;
		} else if (CurScaleRatioState == 2) {
			ScaleRatio = ScaleRatio_Max;
		}
		if (ScaleRatio < ScaleRatio_Min)
			ScaleRatio = ScaleRatio_Min;
		if (ScaleRatio > ScaleRatio_Max)
			ScaleRatio = ScaleRatio_Max;
		if (OffsetY > 0) {
			OffsetY = (int) ((OffsetY / BackRatio) * ScaleRatio);
		}
	}

	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		if (isInEditMode())
			return;

	}

	/**
	 * Takes floats so that integer widths are not truncated by division.
	 */
	private float FloatDiv(float a, float b) {
		return a / b;
	}

	/**
	 * Stores the chapter and passes a power-of-two factor k, starting at 4, to ChangeWavposByDisp.
	 * When the condition holds, k doubles while wavlength*2.2 > wavlength1*k and then halves while
	 * wavlength*7.5 < wavlength1*k. Example: 10000 and 1000 give k 32. Any exception is printed,
	 * and the view still redraws.
	 */
	public void Init(LSP_Bok_Content chapter, Handler controlHandler) {
		this.Chapter = chapter;

		try {
			int wavlength = (Chapter.mHead.kmp3DataEnd - 1024) / 5;
			int wavlength1 = Chapter.mHead.WavStart + Chapter.mHead.WavLength;
			if (Chapter.mHead.Upset1 > 100 && Chapter.mHead.Upset2 > 100
					&& Chapter.mHead.Upset1 + Chapter.mHead.Upset2 > wavlength1) {
				wavlength1 = Chapter.mHead.Upset1 + Chapter.mHead.Upset2;
			}

			int k = 4;
			if (Chapter.mHead.PictureCount <= 0
					|| (Chapter.mHead.Upset1 > 100
							&& Chapter.mHead.Upset2 > 100 && (Chapter.mHead.Upset1
							+ Chapter.mHead.Upset2 == wavlength1))) {
				while (wavlength * 2.2 > wavlength1 * k) {
					k *= 2;
				}
				while (wavlength * 7.5 < wavlength1 * k) {
					k /= 2;
				}
			}
			Chapter.mHead.ChangeWavposByDisp(k);
		} catch (Exception e) {
			e.printStackTrace();
		}

		invalidate();
	}
}
