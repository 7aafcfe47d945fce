package jkiv.gui.util

import java.awt.{Dimension, Graphics, Point}
import java.io.{StringReader, IOException, StringWriter, PrintWriter}
import javax.swing._
import javax.swing.text._
import javax.swing.text.html.{HTMLEditorKit, HTMLDocument}

import jkiv.gui.kivrc.JComponentKivRC
import jkiv.util._

class MultiLineLabel extends JTextPane with ParenMatcher with JComponentKivRC {
	def this(text: String) = {
		this()
		setDocument(text)
	}
	
	def this(doc: Document) = {
		this()
		setDocument(doc)
	}
	
	// Paren matching
	private var showMatchingParents = true
	
	JKivTextBase.init(this)
	
	setEditable(true)
	setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3))
	setFont("KIV")
	
	override def setFont (fontName: String) = super[JComponentKivRC].setFont(fontName)
	override def setBackground (bgName: String) = super[JComponentKivRC].setBackground(bgName)
	override def setForeground (fgName: String) = super[JComponentKivRC].setForeground(fgName)
	override def createToolTip () = super[JComponentKivRC].createToolTip()
	override def paintComponent (g: Graphics) = super[JComponentKivRC].paintComponent(g)
	
	def setShowMatching (show: Boolean) {
		showMatchingParents = show
		if (showMatchingParents) matchBrackets()
	}
	
	def matchBrackets() {
		if (showMatchingParents && isEditable) {
			val dot = getCaret.getDot
			if (dot > 0)
				BracketMatcher.theMatcher.matchBrackets(this, dot)
		}
	}
	
	/**
	 * Maximum equals preferred, so layouts never stretch the label.
	 */
	override def getMaximumSize(): Dimension = getPreferredSize()
	
	def getMaxLineLength = StringUtilities.getMaxLineLength(getText)
	def getLineCount = StringUtilities.getLineCount(getText)
	def getRowHeight = {
		val metrics = getFontMetrics(this.getFont)
		metrics.getHeight
	}
	def getColumnWidth = {
		val metrics = getFontMetrics(this.getFont)
		// Uses 'm' as the column width; plain-text width is the longest line times this.
		metrics.charWidth('m')
	}
	
	/* Since we are a JTextPane, we are a little more complicated to set
	   the contents of. Override the setDocument() method to parse in
	   java-formatted strings. */
	override def setDocument(doc: Document) {
		try {
			// A StyledDocument is installed as is; any other document is copied in as plain text.
			doc match {
				case sdoc: StyledDocument => super.setDocument(doc)
				case _ => setText(doc.getText(0, doc.getLength))
			}
		} catch {
			// This shouldn't ever happen
			case e: BadLocationException => setText("")
		}
	}
	
	/**
	 * Replaces the contents with a plain-text message followed by the stack trace of ine.
	 */
	def setErrorDocument(ine: Throwable) {
		val sw = new StringWriter
		ine.printStackTrace(new PrintWriter(sw))
		
		val text = "Internal error, probably malformed html text. See .jkiv-output for more information\n" + sw.toString
		var doc: Document = null
		var kit: StyledEditorKit = null
		
		// Set it to a non-html doc if not already that way
		kit = new StyledEditorKit
		setEditorKit(kit)
		doc = new DefaultStyledDocument
		setContentType("text/plain")
		
		try {
			kit.read(new StringReader(text), doc, 0)
			setDocument(doc)
		} catch {
			// Again, this isn't very likely.
			case e: BadLocationException =>
			case e: IOException =>
		}
	}
	
	def setDocument(text: String) {
		var doc: Document = null
		var kit: StyledEditorKit = null
		
		// Only an exact "<HTML>" or "<html>" prefix selects HTML; mixed case or leading whitespace
		// is shown as plain text.
		if (!text.startsWith("<HTML>") && !text.startsWith("<html>")) {
			// Set it back to a non-html doc if not already that way
			doc = new DefaultStyledDocument
			setContentType("text/plain")
			kit = new StyledEditorKit
			setEditorKit(kit)
		} else {
			doc = new HTMLDocument
			// setContentType installs the pane's HTML kit; this kit is used only to parse into
			// doc.
			setContentType("text/html")
			kit = new HTMLEditorKit
		}
		
		// On a parse error, show the error text instead
		val failed = try {
			kit.read(new StringReader(text), doc, 0)
			false
		} catch {
			case e: BadLocationException => setErrorDocument(e); true
			case e: IOException => setErrorDocument(e); true
			case e: RuntimeException => setErrorDocument(e); true
		}
		
		if (!failed) {
			// Passes a Document, so this goes to the Document overload, which installs it.
			setDocument(doc)
		}
	}
	
	override def getPreferredSize(): Dimension = {
		// Check if we are HTML or regular text
		if (!getContentType.startsWith("text/html")) {
			// Plain text: estimate from the longest line and the line count
			return new Dimension(getMaxLineLength * getColumnWidth + 8, getLineCount * getRowHeight + 10)
		} else {
			val res = super.getPreferredSize()
			res.height = res.height + 12
			return res
		}
	}
	override def getScrollableTracksViewportWidth(): Boolean = {
		getParent() match {
			case port: JViewport =>
				val w = port.getWidth
				val min = getUI.getPreferredSize(this)
				val max = getUI.getMaximumSize(this)
				// Follow the viewport width only while it lies between the UI's preferred and
				// maximum widths; outside that range the pane scrolls.
				return w >= min.width && w <= max.width
			case _ => return false
		}
	}
	
	override def getScrollableTracksViewportHeight(): Boolean = {
		getParent match {
			case port: JViewport =>
				val h = port.getHeight
				val min = getUI.getPreferredSize(this)
				val max = getUI.getMaximumSize(this)
				return h >= min.height && h <= max.height
			case _ => return false
		}
	}
	
	// Hack to get around border issues
	override def viewToModel(pt: Point): Int = super.viewToModel(new Point(pt.x - 5, pt.y))
}
