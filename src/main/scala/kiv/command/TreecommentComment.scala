/*
 * Replaces a comment's text, keeping the other Cosicomment fields unchanged.
 */
package kiv.command

import kiv.proof._

trait TreecommentComment { this: Comment =>
    def set_comtext(newcomtext : String) : Comment = this match
      { case Cosicomment(_, x, y, z, u) => Cosicomment(newcomtext,x,y,z,u)
        case Text(_)  => Text(newcomtext) }
}
