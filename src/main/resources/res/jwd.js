/* JavuServer web admin: script of the directory (JWD) page */
