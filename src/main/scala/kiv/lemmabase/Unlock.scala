/*
 * Clears the lock on the lemma directory. It stops if check_lockdir reports no lock, asks for
 * confirmation, then unlocks; both outcomes end in fail.
 */
package kiv.lemmabase

import kiv.kivstate._
import kiv.gui.DialogFct
import kiv.printer.Prettyprint
import kiv.util.Basicfuns._

trait UnlockDevinfo{
   this : Devinfo =>

def devinput_unlock_dir_arg = 
  {val unit_info = get_unitinfo
   val base = unit_info.unitinfobase
   Basicfuns.unlockdir(base.lemmadir)
   fail}

def devinput_unlock_dir = 
  {val unit_info = get_unitinfo
   val base = unit_info.unitinfobase
   if(Basicfuns.check_lockdir(base.lemmadir)) show_info_anyfail("The directory is not locked.")
   val ok = DialogFct.confirm(Prettyprint.lformat("Really unlock ~A?",base.lemmadir))
   if(ok) devinput_unlock_dir_arg
   else fail}

}
