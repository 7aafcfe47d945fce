/*
 * Links each symbol name in a table to a legacy one-character code and to a Unicode form, so
 * legacy codes can be rewritten as Unicode and backslash-prefixed names in input can be replaced
 * by symbols. The backslash pass runs convert_asciis, then find_asciis, then find_ascii, then
 * find_ascii_entry, which scans the table in order. The remaining functions are stand-alone string
 * tools: trimming and splitting off trailing digits, 1-based inclusive substrings, an order on
 * strings that ranks other characters before digits before letters, an order on labels that
 * compares their numeric part as a number, and joining lists with separators.
 */
package kiv.util

import kiv.util.Primitive._
import kiv.util.ListFct._
import java.io.StringWriter;
import java.io.PrintWriter;

object StringFct {

    // ----------------------------------------------------------------------
    // 	    array of conversions of kiv symbols to ascii and utf-8
    // ----------------------------------------------------------------------

    // TODO: build them only once!!!

    def princ_num_to_string(n : Int) = n.toString

    /**
     * Each row is (name, legacy one-character code, Unicode char, Unicode string). The string
     * usually equals the char, but for diamondopen and diamondclose it holds a different bracket,
     * and for lquine and rquine it adds a trailing space. The rows neq and unequal share one code.
     */
    val kiv_symbol_table = Array(("circle",'¡','○',"○"), ("box",'¢','□',"□"),
      ("diamond",'£','◇',"◇"), ("models",'¤','⊧',"⊧"), ("follows",'¥','⊦',"⊦"),

      ("lsem",'¦','⟦',"⟦"), ("rsem",'§','⟧',"⟧"), ("le",'¨','≤',"≤"),
      ("ge",'©','≥',"≥"), ("subseteq",'Â','⊆',"⊆"),

      ("supseteq",'Ã','⊇',"⊇"), ("subset",'ª','⊂',"⊂"), ("supset",'«','⊃',"⊃"),
      ("leftarrow",'¬','←',"←"), ("implies",'­','→',"→"), ("uparrow",'®','↑',"↑"),
      ("downarrow",'¯','↓',"↓"), ("equivalent",'°','↔',"↔"), ("ni",'±','∋',"∋"),

      ("all",'³','∀',"∀"), ("exists",'´','∃',"∃"), ("not",'µ','¬',"¬"), ("union",'¶','∪',"∪"),
      ("intersection",'·','∩',"∩"), ("and",'¸','∧',"∧"), ("or",'¹','∨',"∨"), ("top",'º','⊤',"⊤"),
      ("bottom",'»','⊥',"⊥"),

      ("revsemimp",'¼','⇐',"⇐"), ("semimp",'½','⇒',"⇒"), ("integral",'¾','∫',"∫"), ("infinity",'¿','∞',"∞"),
      ("in",'²','∈',"∈"), ("lceil",'À','⌈',"⌈"), ("rceil",'Á','⌉',"⌉"), ("Delta",'Ä','Δ',"Δ"),
      ("congruent",'Å','≡',"≡"), ("Phi",'Æ','Φ',"Φ"), ("Gamma",'Ç','Γ',"Γ"), ("lfloor",'È','⌊',"⌊"),
      ("rfloor",'É','⌋',"⌋"), ("lsls",'Ê','≪',"≪"), ("grgr",'Ë','≫',"≫"), ("Lambda",'Ì','Λ',"Λ"),
      ("glb",'Í','⊓',"⊓"), ("lub",'Î','⊔',"⊔"), ("Omega",'Ï','Ω',"Ω"),
      ("Pi",'Ð','Π',"Π"), ("parallel",'Ñ','∥',"∥"), ("triangle",'Ò','△',"△"), ("Sigma",'Ó','Σ',"Σ"),
      
      ("times",'Ô','×',"×"), ("strongdiaopen",'Õ','⦉',"⦉"), ("lower",'Ö','⊑',"⊑"),
      ("higher",'×','⊒',"⊒"), ("Xi",'Ø','Ξ',"Ξ"), ("Psi",'Ù','Ψ',"Ψ"),
      ("semequiv",'Ú','⇔',"⇔"), ("diamondopen",'Û','⟨',"〈"),
      ("neq",'Ü','≠',"≠"), ("unequal",'Ü','≠',"≠"),
      ("diamondclose",'Ý','⟩',"〉"),
      ("sqless",'Þ','⊏',"⊏"), ("sqgreater",'ß','⊐',"⊐"),

      ("emptyset",'à','∅',"∅"), ("alpha",'á','α',"α"), ("beta",'â','β',"β"), ("chi",'ã','χ',"χ"),
      ("delta",'ä','δ',"δ"), ("epsilon",'å','ε',"ε"), ("phi",'æ','φ',"φ"), ("gamma",'ç','γ',"γ"),
      ("eta",'è','η',"η"), ("iota",'é','ι',"ι"), ("bullet",'ê','●',"●"), ("kappa",'ë','κ',"κ"),
      ("lambda",'ì','λ',"λ"), ("mu",'í','μ',"μ"), ("nu",'î','ν',"ν"), ("omega",'ï','ω',"ω"),
      ("pi",'ð','π',"π"), ("theta",'ñ','θ',"θ"), ("rho",'ò','ρ',"ρ"), ("sigma",'ó','σ',"σ"),
      ("tau",'ô','τ',"τ"), ("strongdiaclose",'õ','⦊',"⦊"),
      ("lquine",'ö','⌜',"⌜ "),
      ("rquine",'÷','⌝',"⌝ "),
      ("xi",'ø','ξ',"ξ"),
      ("psi",'ù','ψ',"ψ"), ("zeta",'ú','ζ',"ζ"),
      ("oplus",'û','⊕',"⊕"), ("ominus",'ü','⊖',"⊖"),
      ("otimes",'ý','⊗',"⊗"), ("odiv",'þ','⊘',"⊘"),
      ("odot",'ÿ','⊙',"⊙"))

    /**
     * Rebuilt on every call, and so on every backslash lookup. It pairs each name with the third
     * column, so a backslash name becomes that char, not the fourth-column string.
     */
    def ascii_to_kiv_symbol_table = kiv_symbol_table.map(x => (x._1,x._3.toString))


    /**
     * Keys are the legacy codes and values are the first char of the fourth column, so lquine maps
     * to '⌜' without its space. The code shared by neq and unequal maps to the same value either
     * way.
     */
    val kiv_to_utf8_map = kiv_symbol_table.map({ case (_,c,_,s) => (c,s(0)) }).toMap

    /**
     * Characters with no table entry pass through unchanged.
     */
    def kiv_to_utf8(str : String) : String = str.map(c => kiv_to_utf8_map.getOrElse(c,c))

    // TODO char[]?

    // in str at position i starts an ascii-string which is described by
    // table. The strings are compared without backslash in table, if found,
    // return new pair  replacement-string, newpos
    def find_ascii_entry[T](i : Int, str : String, table : Array[(String,T)]) : Option[((String,T), Int)] = {
        // i points at the backslash, and the name must start right after it.
        var pos = 1 + i
        val len = str.length
        val tlen = table.length
        var n = 0
        var res : Option[((String,T), Int)] = None

        // Entries are tried in table order, and the first name that matches stops the loop; there
        // is no search for the longest name. Matching is case-sensitive, so Delta and delta stay
        // distinct.
        while (n < tlen && res.isEmpty) {
            val el = table(n)._1
            val ln = el.length
            // Same as pos + ln <= len: names that would run past the end are skipped, so a
            // backslash as the last character finds nothing.
            if (i + ln < len) {
                val s = str.substring(pos, pos + ln)
                if (el == s)
                    // The returned position is the index just after the matched name, where the
                    // copy of the rest of the string resumes.
                    res =  Some((table(n), pos + table(n)._1.length))
            }
            n += 1
        }
        res
    }

    /**
     * Keeps only the replacement from the matched entry, plus the end position.
     */
    def find_ascii(i : Int, str : String, table : Array[(String,String)]) = find_ascii_entry(i, str, table).map(xn => (xn._1._2, xn._2))

    def find_asciis(i : Int, str : String) = find_ascii(i, str,ascii_to_kiv_symbol_table)

    def convert_asciis(str : String) : String = {
        var resstr = str

        var len = resstr.length
        var i = 0
        // Example: "a\and b" has i=1, and "and" ends at newpos=5, giving "a∧ b". A backslash that
        // starts no known name is kept as written, and the scan goes on after it.
        while (i < len) {
            if (resstr(i) == '\\')
                find_asciis(i, resstr) match {
                    case Some((newstr,newpos)) =>
                        resstr = resstr.substring (0,i) + newstr + resstr.substring(newpos,len)
                        // Jumping past the inserted text keeps it from being rescanned, and len is
                        // refreshed because the string shrank.
                        i = i + newstr.length
                        len = resstr.length
                    case None => i = i + 1
                }
            else i = i + 1
        }
        resstr
    }

    /**
     * The backslash conversion runs before the Symbol is made, so "\alpha" and "α" give the same
     * Symbol.
     */
    def mksym(x : String) = Symbol(convert_asciis (x))


    def printstacktrace() = {
    	val sw = new StringWriter();
	// The Throwable is only created, never thrown, to capture the current call stack as text; the
	// trace includes this method's own frame.
	new Throwable().printStackTrace(new PrintWriter(sw));
	sw.toString()
    }

    def charmember(ch : Char, str : String) = str.indexOf(ch) != -1

    def string_right_trim(trchars : String, str : String) : String = {
        var len = str.length - 1
        // Scans back from the end while characters are in trchars; if all of them are, len ends at
        // -1 and the result is empty.
        while (0 <= len && charmember(str(len), trchars)) len -= 1
        str.substring(0,len+1)
    }


    def trim_final_digits(str : String) : String = {
        var len = str.length - 1
        // Only ASCII digits count. Example: "lemma12" gives "lemma", and "123" gives "".
        while (0 <= len && str(len) <= '9' && str(len) >= '0') len -= 1
        str.substring(0,len+1)
    }

    def split_at_final_digits(str : String) : (String,String) = {
        var len = str.length - 1
        while (0 <= len && str(len) <= '9' && str(len) >= '0') len -= 1
        // Splits where the trailing digits begin: "lemma12" gives ("lemma","12"), and a string
        // without them gives (str,"").
        str.splitAt(len+1)
    }

    def string_left_trim(trchars : String, str : String) : String = {
        val len = str.length
        var i = 0
        while (i < len && charmember(str(i), trchars)) i += 1
        str.substring(i,len)
    }

    def delete_chars(str : String, todel : String) = {
        var resstr = str

        // Only a warning is printed; the call still goes on.
        if (charmember('[', todel) || charmember(']', todel)
            || charmember('&', todel) || charmember('^', todel))
        println("delete_chars cannot delete []^&")
        // The characters of todel go unescaped into a regex character class, so they take their
        // regex meaning there. An empty todel gives "[]", which the Java regex parser rejects with
        // an exception.
        resstr.replaceAll("[" + todel + "]", "")
    }

    def keep_chars(str : String, tokeep : String) = {
        var i = 0
        var resstr = str
        var len = str.length
        while (i < len) {
    	    // After a deletion i stays put, because the next character has moved into position i.
    	    // Example: ("a1b2","ab") gives "ab".
    	    if (!charmember(resstr(i), tokeep)) {
		resstr = resstr.substring(0,i) + resstr.substring(i+1,len)
		len -= 1
	    }
	    else i += 1
	}
	resstr
    }

    def concat(li : List[String]) = li.mkString

    // Positions are 1-based and inclusive and are clamped to the string. Examples on "hello":
    // (2,4) gives "ell", (3,10) gives "llo", (0,2) gives "he", (6,9) gives "", and (4,2) gives "".
    def substring(obj : String, left : Int, right : Int) : String = {
        val len = obj.length
        if (left > right) return ""
        else if (right > len)
	        if (1 <= left) {
                if (left <= len)
		            obj.substring(left-1, len)
                else ""
            }
	        else obj
        else if (1 <= left)
	        obj.substring(left-1, right)
	    else if (0 <= right)
	        obj.substring(0, right)
	    else ""
    }

    // Compares char by char with sigcharless. If one string is a prefix of the other, the shorter
    // comes first, and equal strings give false.
    def sigstringLess(x : String, y : String) : Boolean =
    {
      val len1 = x.length()
      val len2 = y.length()
      val m = len1.min(len2)
      var i = 0
      while (i < m) {
        if (sigcharless(x(i),y(i))) return true
        if (sigcharless(y(i),x(i))) return false
        i += 1
      }
      return len1 < len2
    }

    def sigalphacharp(c : Char) = ('a' <= c && c <= 'z' || 'A' <= c && c <= 'Z')

    def sigalphanumericp(c : Char) = digitcharp(c) || sigalphacharp(c)

    def digitcharp(c : Char) =  ('0' <= c && c <= '9')

    def  charless(x : Char, y : Char) = x < y

    // Ranks classes as other < digit < letter and orders by char code within a class, so uppercase
    // comes before lowercase. Example: '_' is less than '1' here, though its code is higher. Only
    // ASCII letters and digits count as such; every other char falls in the other class.
    def sigcharless(c1 : Char,  c2 : Char) =
      (sigalphanumericp(c2) && !sigalphanumericp(c1) ||
       sigalphacharp(c2) && !sigalphacharp(c1) ||
       ((sigalphacharp(c1) && sigalphacharp(c2)
         || digitcharp(c1) && digitcharp(c2)
         || !sigalphanumericp(c1) && !sigalphanumericp(c2))
       && charless(c1, c2)))

    def countchar(c : Char, str : String) : Int = {
        var cnt = 0
        val len = str.length
        var i = 0

        while (i < len) {
            if (str(i) == c) cnt = cnt+1
            i = i+1
        }
        return cnt
    }

    def labelsplit(lbl : String) : (String,Int,String) = {
        // get base, where rest-labels below might already have been added
        val ix = lbl.lastIndexWhere(digitcharp)
        // Without any digit the number is -1, which in labelless sorts such a label before
        // numbered ones with the same base.
        if (ix == -1) return (lbl,-1,"")
        // Example: for "case12a" the last digit is at index 5, giving "case12" and rest "a"; the
        // next split gives base "case" and number 12.
        val (lblnorest,rest) = lbl.splitAt(ix + 1)

        // get the number part of the label without the rest-labels
        val ix2 = lblnorest.lastIndexWhere(!digitcharp(_))
        val (base,no) = lblnorest.splitAt(ix2 + 1)
        // An all-digit prefix gives an empty base, and a number beyond Int range makes toInt throw
        // NumberFormatException.
        return (base,no.toInt,rest)
    }

    // Unlike plain string order, numbers compare numerically: "l2" is less than "l10".
    def labelless(lbl1 : String, lbl2 : String) : Boolean = {
        val (base1,no1,rest1) = labelsplit(lbl1)
        val (base2,no2,rest2) = labelsplit(lbl2)
        return labelless(base1,no1,rest1,base2,no2,rest2)
    }

    // Bases and rests are compared in String's char-code order, not with sigstringLess.
    def labelless(base1 : String, no1 : Int, rest1 : String, base2 : String, no2 : Int, rest2 : String) : Boolean = {
        if (base1 < base2)
            true
        else if (base1 == base2 &&
                 (no1 < no2 || (no1 == no2 && rest1 < rest2)))
            true
        else
            false
    }

    // Pads to two digits: ("lem",7) gives "lem07", and ("lem",12) gives "lem12".
    def concat_prefix_zeronum(pref : String, n : Int) = concat(List(pref, if (n < 10) "0" else "", princ_num_to_string(n)))

    def concat_prefix_minus_zeronum(pref : String, n : Int) = concat(List(pref, "-", if (n < 10) "0" else "", princ_num_to_string(n)))

    // obscure strings generated by nqthm, keep them as they are.
    def trim_lemmaname(s : String) : String = {
        val l = s.length
        val str1 = trim_final_digits(s)
        val l1 = str1.length
        // Strips a dash followed by digits when more than one char stands before the dash:
        // "foo-12" gives "foo", while "foo12", "-12" and "foo-" stay unchanged.
        if (l > (1 + l1) && l1 > 1 && "-" == substring(str1,l1,l1)) substring(str1,1,l1-1)
        else s
    }

    def string_new_char(ch : String, n : Int) : String = concat(mk_list(n,ch))

    // Concat the given list of strings (in reverse order!)
    def revconcat(x : List[String]) = concat(x.reverse)

    // Puts between only between neighbours, not at the ends: with "," and List("a","b","c") the
    // result is List("a",",","b",",","c"). The recursion is not a tail call, so its depth grows
    // with the list length.
    def concat_between_h[A](between : A, strs : List[A]) : List[A] =
        if (strs == Nil)
            Nil
        else if (strs.tail == Nil)
            strs
        else
            strs.head :: between :: concat_between_h(between,strs.tail)
    def concat_between(between : String, strs : List[String]) : String = concat(concat_between_h(between, strs))

    def concat_if(between : String, strs : List[String]) = concat_between(between, remove("", strs))

    def concat_with_newline(strs : List[String]) = concat_if("\n", strs)

    def concat_with_2newlines(strs : List[String]) = concat_if("\n\n", strs)

    // Gives the 1-based position of the first occurrence, or 0 when it is absent; ("lo","hello")
    // gives 4.
    def substring_position(substr : String, str : String) : Int = 1 + str.indexOf(substr)

    // The argument order is the reverse of substring_position: this counts where inside str.
    // Counts are non-overlapping because the search restarts after each match: "aaa" with "aa"
    // gives 1, and "abab" with "ab" gives 2.
    def string_count_substr(str : String, where : String) : Int = {
        val pos = substring_position(where,str)
        if (pos == 0)
            0
        else
            1 + string_count_substr(substring(str,pos+where.length,str.length), where)
    }
}
