; Stand-in: the real analyze-input.scm is not part of this project.
(display script-name)
(display " ")
(display script-arguments)
(newline)
0
