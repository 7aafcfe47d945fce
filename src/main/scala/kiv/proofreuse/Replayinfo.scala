/*
 * Holds the outcome of replaying one proof step as an immutable record: a type string and message,
 * plus the new Seq with its Goalinfo and the old Seq with its History. Each setter returns a
 * modified copy instead of changing the record.
 */
package kiv.proofreuse

import kiv.proof._
import kiv.util._
import kiv.latex.LatexReuseReplayinfo

case class Replayinfo(replaytype: String,
                      replaymessage: String,
                      replaynewseq: Seq,
                      replaynewgoalinfo: Goalinfo,
                      replayoldseq: Seq,
                      replayoldhistory: History)
     extends KivType with LatexReuseReplayinfo {
  /**
   * Returns true for every instance, so callers can test for this record type.
   */
  def replayinfop = true
  /**
   * Each setter copies all other fields unchanged, so callers must keep the returned Replayinfo;
   * the receiver stays unchanged.
   */
  def setReplaytype(x: String): Replayinfo =
    Replayinfo(x, replaymessage, replaynewseq, replaynewgoalinfo, replayoldseq, replayoldhistory)
  def setReplaymessage(x: String): Replayinfo =
    Replayinfo(replaytype, x, replaynewseq, replaynewgoalinfo, replayoldseq, replayoldhistory)
  def setReplaynewseq(x: Seq): Replayinfo =
    Replayinfo(replaytype, replaymessage, x, replaynewgoalinfo, replayoldseq, replayoldhistory)
  def setReplaynewgoalinfo(x: Goalinfo): Replayinfo =
    Replayinfo(replaytype, replaymessage, replaynewseq, x, replayoldseq, replayoldhistory)
  def setReplayoldseq(x: Seq): Replayinfo =
    Replayinfo(replaytype, replaymessage, replaynewseq, replaynewgoalinfo, x, replayoldhistory)
  def setReplayoldhistory(x: History): Replayinfo =
    Replayinfo(replaytype, replaymessage, replaynewseq, replaynewgoalinfo, replayoldseq, x)
}
