package jkiv.gui.menu

/**
 * Menu Bar within a KIV system.
 *
 */
class JKivMenuBar extends javax.swing.JMenuBar with jkiv.gui.kivrc.JComponentKivRC
{
	// Only the font comes from kivrc here. It uses the same key as JKivMenu.
	setFont("Menu")
}
