/* JavuServer web admin: script of the banner page */
