package kiv.communication

/**
 * Data structure to send edges of proof trees to the GUI.
 */
case class LineData(src_no: Int, trg_no: Int, arrowp: Boolean, src_x:Int, src_y:Int, trg_x:Int, trg_y:Int, color: Int)
