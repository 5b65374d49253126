; Stand-in: the real check-input.scm is not part of this project.
(display script-name)
(display " ")
(display script-arguments)
(newline)
(if (null? (cdr script-arguments)) 1 0)
