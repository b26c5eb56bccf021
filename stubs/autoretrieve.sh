#!/bin/sh
# Stand-in for PRIOR_HOME/autoretrieve.sh, the prior-retrieval program's script (not part of this
# project): it only says what it was asked.
echo "autoretrieve.sh: $*"
