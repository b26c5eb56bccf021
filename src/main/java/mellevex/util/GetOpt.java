package mellevex.util;

// getopt rules: bundled letters, an argument attached or in the next word, "--" or the first
// word that is no option ends the options; an unknown letter or a missing argument gives "?"
// and counts an error, and parsing goes on
public
class GetOpt {
  String[] argv;
  String   optString;
  int      index;      // the word being read
  int      charPos;    // the letter in it, 0 before a new word
  String   argument;
  int      errors;

  public
  GetOpt(String[] argv, String optString) {
    this.argv      = argv;
    this.optString = optString;
  }

  // the next option letter, null at the end
  public String
  getNextOption() {
    argument = null;
    if (charPos == 0) {
      if (index >= argv.length || !argv[index].startsWith("-") || argv[index].length() < 2) {
        return null;
      }
      if (argv[index].equals("--")) {
        index++;
        return null;
      }
      charPos = 1;
    }
    String word = argv[index];
    char   c    = word.charAt(charPos++);
    int    pos  = optString.indexOf(c);
    boolean last = charPos >= word.length();

    if (c == ':' || pos == -1) {
      errors++;
      if (last) nextWord();
      return "?";
    }
    if (pos + 1 < optString.length() && optString.charAt(pos + 1) == ':') {
      if (!last) {
        argument = word.substring(charPos);
      }
      else if (index + 1 < argv.length) {
        argument = argv[++index];
      }
      else {
        errors++;
        nextWord();
        return "?";
      }
      nextWord();
    }
    else if (last) {
      nextWord();
    }
    return String.valueOf(c);
  }

  void
  nextWord() {
    index++;
    charPos = 0;
  }

  public String
  getArgument() { return argument; }

  public int
  getError() { return errors; }
}
