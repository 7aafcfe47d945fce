/*
 * Calls adjust_local_sysinfo_simpstuff with the lemma base and development graph only when the
 * useonlyprovedlocalsp flag differs between old and new options; otherwise it returns this
 * unchanged.
 */
package kiv.command

import kiv.kivstate.Devinfo
import kiv.kivstate.Options
import kiv.kivstate.Systeminfo
import kiv.lemmabase.Lemmabase

trait SystemCmdsSysteminfo{ this: Systeminfo =>
    def devadjust_useonlyprovedlocalsp_option(new_options: Options,old_options: Options,base: Lemmabase,devinfo: Devinfo): Systeminfo = {
        val oldopt = old_options.useonlyprovedlocalsp
        val newopt = new_options.useonlyprovedlocalsp
        val dvg = devinfo.devinfodvg
        if(oldopt == newopt) this
        else this.adjust_local_sysinfo_simpstuff(base,dvg)
    }

}
