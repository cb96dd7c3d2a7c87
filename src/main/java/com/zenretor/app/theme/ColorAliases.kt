package com.zenretor.app.theme

// Os mesmos valores com os nomes que BottomBar, SearchScreen e TicketsScreen importam
val yetuDarkBg = YetuDarkBg
val yetuDarkCard = YetuDarkCard
val yetuDarkBorder = YetuDarkBorder
val yetuOrange = YetuOrange
val textMuted = TextMuted
val textSubtle = TextSubtle
val textWhite = TextWhite
