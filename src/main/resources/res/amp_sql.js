/* JavuServer web admin: script of the SQL page */
