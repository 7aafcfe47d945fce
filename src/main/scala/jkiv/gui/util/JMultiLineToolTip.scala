/*
 * A tooltip whose UI splits the tip text at line breaks and draws each line on its own row in the
 * "SmallKIV" font. The lines are stored while the preferred size is computed, so paint draws
 * nothing until a size has been requested.
 */
package jkiv.gui.util

import java.awt.{Graphics, Dimension}
import java.io.{BufferedReader, IOException, StringReader}
import javax.swing._
import javax.swing.plaf.metal.MetalToolTipUI

import jkiv.GlobalProperties

class JMultiLineToolTip extends JToolTip {
	setUI(new MultiLineToolTipUI)
	setFont(GlobalProperties.getFont("SmallKIV"))
}

class MultiLineToolTipUI extends MetalToolTipUI {
	private var strs: List[String] = null
	
	override def paint (g: Graphics, c: JComponent) {
		if (strs == null)
			return
		
		val metrics = c.getFontMetrics(c.getFont)
		val size = c.getSize()
		
		g.fillRect(0, 0, size.width, size.height)
		g.setFont(c.getFont)
		g.setColor(c.getForeground)
		var index = 0
		for (line <- strs) {
			index = index + 1
			g.drawString(line, 4, metrics.getHeight * index)
		}
	}
	
	override def getPreferredSize (c: JComponent): Dimension = {
		val metrics = c.getFontMetrics(c.getFont)
		var tipText = c.asInstanceOf[JToolTip].getTipText
		if (tipText == null)
			tipText = ""
		
		val br = new BufferedReader(new StringReader(tipText))
		
		var line = br.readLine()
		var maxWidth = 0
		strs = List()
		try {
			while (line != null) {
				val width = SwingUtilities.computeStringWidth(metrics, line)
				maxWidth = if (maxWidth < width) width else maxWidth
				strs = strs :+ line
				line = br.readLine()
			}
		} catch {
			case e: IOException => // keep the lines read so far
		}
		
		// An empty tip still takes one row. For example, three lines at font height 15 give 45 + 8
		// = 53 pixels, and the width is the widest line plus 8.
		val lines = if (strs.size > 1) strs.size else 1
		val height = metrics.getHeight * lines
		return new Dimension(maxWidth + 8, height + 8)
	}
}
