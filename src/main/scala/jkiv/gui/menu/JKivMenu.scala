package jkiv.gui.menu

/**
 * Menu within a KIV system.
 *
 */
class JKivMenu (label : String) extends javax.swing.JMenu(label) with jkiv.gui.kivrc.JComponentKivRC
{
	// Colours and font are looked up by these kivrc keys.
	setBackground("MenuItem.BG")
	setForeground("MenuItem.FG")
	setFont("Menu")
}
