package com.lannolor.deathrace;

/**
 * The image table that RaceGame hands to Screen.setResources: entry i is the image that
 * createSprite(i), createImageBox(i) and loadResource use. Each image is
 * /com/lannolor/deathrace/<fileNames[i]>.png and splits into frames of sizes[i] (width, height),
 * laid out row by row.
 */
public final class Assets {
	/**
	 * The position in this array is the image id, so inserting or reordering shifts every id used
	 * by createSprite, createImageBox and loadResource. sizes must keep the same length and order
	 * by hand. counts is sized from this array, so it always has one zero per name. Frames run row
	 * by row: with 40x40 frames in an image 200 pixels wide, frame 6 starts at (40, 40).
	 */
	public static final String[] fileNames = {
		"loading_logo", // 0
		"splash_logo", // 1
		"unused_2", // 2
		"unused_3", // 3
		"unused_4", // 4
		"unused_5", // 5
		"unused_6", // 6
		"portal_button", // 7
		"portal_icon_5", // 8
		"portal_icon_11", // 9
		"portal_icon_3", // 10
		"portal_icon_4", // 11
		"portal_icon_0", // 12
		"portal_icon_1", // 13
		"portal_icon_6", // 14
		"portal_icon_2", // 15
		"portal_icon_7", // 16
		"portal_icon_9", // 17
		"portal_icon_10", // 18
		"portal_icon_8", // 19
		"portal_header", // 20
		"portal_arrows", // 21
		"portal_check", // 22
		"scroll_thumb", // 23
		"snow_road_1", // 24
		"desert_road_1", // 25
		"grass_road_1", // 26
		"pickup_fx_5", // 27
		"pickup_fx_2", // 28
		"menu_top_bar", // 29
		"ring_icons_big", // 30
		"career_map", // 31
		"snow_road_7", // 32
		"snow_road_5", // 33
		"snow_road_3", // 34
		"snow_road_2", // 35
		"desert_road_7", // 36
		"desert_road_5", // 37
		"desert_road_3", // 38
		"desert_road_2", // 39
		"grass_road_7", // 40
		"grass_road_5", // 41
		"grass_road_3", // 42
		"grass_road_2", // 43
		"pickup_fx_3", // 44
		"menu_panel", // 45
		"ring_icons", // 46
		"pickup_fx_4", // 47
		"menu_tile", // 48
		"pickup_fx_0", // 49
		"pickup_fx_1", // 50
		"car_45", // 51
		"car_42", // 52
		"car_43", // 53
		"car_44", // 54
		"car_49", // 55
		"car_46", // 56
		"car_47", // 57
		"car_48", // 58
		"car_41", // 59
		"car_38", // 60
		"car_39", // 61
		"car_40", // 62
		"car_weapon", // 63
		"pickup_fx_7", // 64
		"pickup_icons_1", // 65
		"pickup_icons_2", // 66
		"race_type_3", // 67
		"race_type_2", // 68
		"race_type_1", // 69
		"info_icon", // 70
		"shop_bar_5", // 71
		"shop_bar_4", // 72
		"shop_bar_3", // 73
		"shop_bar_2", // 74
		"shop_bar_1", // 75
		"desert_wall_a", // 76
		"snow_ground", // 77
		"desert_ground", // 78
		"grass_ground", // 79
		"pickup_hit", // 80
		"race_spare_81", // 81
		"shop_slots_on", // 82
		"shop_slots", // 83
		"car_explosion", // 84
		"building_explosion", // 85
		"sparks", // 86
		"race_spare_87", // 87
		"desert_wall_c", // 88
		"hud_digits_big", // 89
		"pickup_glow", // 90
		"finish_flag", // 91
		"snow_tree", // 92
		"desert_house_e", // 93
		"desert_house_f", // 94
		"grass_lamp", // 95
		"pickups", // 96
		"unused_97", // 97
		"softkeys", // 98
		"grass_tree", // 99
		"desert_wall_b", // 100
		"snow_post_c", // 101
		"blast", // 102
		"shot_3", // 103
		"snow_rock_b", // 104
		"pickup_cursor", // 105
		"shot_5", // 106
		"pickup_stack", // 107
		"race_type_icons", // 108
		"start_line", // 109
		"snow_house_c", // 110
		"desert_house_d", // 111
		"hud_digits", // 112
		"menu_tiles", // 113
		"shot_4", // 114
		"snow_post_a", // 115
		"snow_rock_a", // 116
		"desert_house_c", // 117
		"hud_icons", // 118
		"unused_119", // 119
		"grass_wall", // 120
		"desert_house_b", // 121
		"unused_122", // 122
		"snow_house_d", // 123
		"shop_stat_icons", // 124
		"unused_125", // 125
		"unused_126", // 126
		"checkpoint_arrow", // 127
		"muzzle_fx_3", // 128
		"muzzle_fx_2", // 129
		"desert_cactus_a", // 130
		"roman_numerals", // 131
		"race_spare_132", // 132
		"shot_2", // 133
		"hut", // 134
		"desert_house_a", // 135
		"shot_impact", // 136
		"medal_flags", // 137
		"shop2_tile", // 138
		"shop_bar_tile", // 139
		"grass_house_a", // 140
		"desert_cactus_c", // 141
		"desert_rock_c", // 142
		"pickup_spokes", // 143
		"desert_cactus_b", // 144
		"snow_house_a", // 145
		"unused_146", // 146
		"desert_rock_b", // 147
		"grass_house_b", // 148
		"grass_shadow", // 149
		"barrel", // 150
		"desert_shadow", // 151
		"menu_title_strip", // 152
		"hud_position", // 153
		"crate", // 154
		"snow_post_b", // 155
		"cone", // 156
		"map_markers", // 157
		"shop_warning", // 158
		"snow_shadow", // 159
		"shot_1", // 160
		"hud_gauge_icon", // 161
		"muzzle_fx_1", // 162
		"grass_house_c", // 163
		"desert_rock_a", // 164
		"menu_marker", // 165
		"snow_house_b", // 166
		"barrier_post", // 167
		"shop_gauge", // 168
		"coin_arrow", // 169
		"price_icon", // 170
		"desert_cactus_shadow", // 171
		"scroll_arrows" // 172
	};

	/** Frame width and height of each entry. */
	public static final int[][] sizes = {
		{ 128, 64 }, // 0 loading screen logo
		{ 160, 96 }, // 1 splash logo
		{ 8, 8 }, // 2 no caller
		{ 8, 8 }, // 3 no caller
		{ 8, 8 }, // 4 no caller
		{ 8, 8 }, // 5 no caller
		{ 8, 8 }, // 6 no caller
		{ 64, 16 }, // 7 portal footer button: 8 choices
		{ 48, 48 }, // 8 portal grid thumbnail 5
		{ 48, 48 }, // 9 portal grid thumbnail 11
		{ 48, 48 }, // 10 portal grid thumbnail 3
		{ 48, 48 }, // 11 portal grid thumbnail 4
		{ 48, 48 }, // 12 portal grid thumbnail 0
		{ 48, 48 }, // 13 portal grid thumbnail 1
		{ 48, 48 }, // 14 portal grid thumbnail 6
		{ 48, 48 }, // 15 portal grid thumbnail 2
		{ 48, 48 }, // 16 portal grid thumbnail 7
		{ 48, 48 }, // 17 portal grid thumbnail 9
		{ 48, 48 }, // 18 portal grid thumbnail 10
		{ 48, 48 }, // 19 portal grid thumbnail 8
		{ 60, 20 }, // 20 portal header logo
		{ 8, 8 }, // 21 portal scroll arrows: up, down, end (box)
		{ 12, 12 }, // 22 locked mark, selected / not
		{ 6, 6 }, // 23 scroll bar thumb (box)
		{ 128, 128 }, // 24 snow road tile 79
		{ 128, 128 }, // 25 desert road tile 51
		{ 128, 128 }, // 26 grass road tile 1
		{ 32, 32 }, // 27 pickup type 5 effect
		{ 32, 32 }, // 28 pickup type 2 effect
		{ 240, 54 }, // 29 menu top bar
		{ 40, 40 }, // 30 ring menu icons, selected (frames 0-18)
		{ 360, 200 }, // 31 career map
		{ 128, 128 }, // 32 snow road tile 85/86
		{ 128, 128 }, // 33 snow road tile 83
		{ 128, 128 }, // 34 snow road tile 81/84
		{ 128, 128 }, // 35 snow road tile 80
		{ 128, 128 }, // 36 desert road tile 57/58
		{ 128, 128 }, // 37 desert road tile 55
		{ 128, 128 }, // 38 desert road tile 53/56
		{ 128, 128 }, // 39 desert road tile 52
		{ 128, 128 }, // 40 grass road tile 7/8
		{ 128, 128 }, // 41 grass road tile 5
		{ 128, 128 }, // 42 grass road tile 3/6
		{ 128, 128 }, // 43 grass road tile 2
		{ 32, 32 }, // 44 pickup type 3 effect
		{ 240, 240 }, // 45 menu background panel
		{ 32, 32 }, // 46 ring menu icons (frames 0-21)
		{ 32, 32 }, // 47 pickup type 4 second effect
		{ 16, 16 }, // 48 tiled menu background
		{ 32, 32 }, // 49 pickup type 0/4 effect
		{ 32, 32 }, // 50 pickup type 1 effect, loops from frame 3
		{ 40, 40 }, // 51 car 45, 18 headings
		{ 40, 40 }, // 52 car 42, 18 headings
		{ 40, 40 }, // 53 car 43, 18 headings
		{ 40, 40 }, // 54 car 44, 18 headings
		{ 40, 40 }, // 55 car 49, 18 headings
		{ 40, 40 }, // 56 car 46, 18 headings
		{ 40, 40 }, // 57 car 47, 18 headings
		{ 40, 40 }, // 58 car 48, 18 headings
		{ 40, 40 }, // 59 car 41, 18 headings
		{ 40, 40 }, // 60 car 38, 18 headings
		{ 40, 40 }, // 61 car 39, 18 headings
		{ 40, 40 }, // 62 car 40, 18 headings
		{ 40, 40 }, // 63 weapon on a car, 18 headings
		{ 32, 32 }, // 64 pickup type 7 effect
		{ 24, 24 }, // 65 pickup icons, frames 0-8 (box)
		{ 24, 24 }, // 66 pickup icons, frames 0-7 (box)
		{ 32, 32 }, // 67 race type icon
		{ 32, 32 }, // 68 race type icon
		{ 32, 32 }, // 69 race type icon
		{ 32, 32 }, // 70 dialog icon (box)
		{ 96, 12 }, // 71 shop bar (box)
		{ 96, 12 }, // 72 shop bar (box)
		{ 96, 12 }, // 73 shop bar (box)
		{ 96, 12 }, // 74 shop bar (box)
		{ 96, 12 }, // 75 shop bar (box)
		{ 32, 32 }, // 76 desert object 68
		{ 128, 128 }, // 77 snow ground 96
		{ 128, 128 }, // 78 desert ground 78
		{ 128, 128 }, // 79 grass ground 35
		{ 32, 32 }, // 80 pickup hit
		{ 16, 16 }, // 81 loaded in races, no caller
		{ 24, 24 }, // 82 shop slot, selected (frames 0-11)
		{ 24, 24 }, // 83 shop slot (frames 0-7)
		{ 40, 40 }, // 84 car explosion
		{ 48, 48 }, // 85 building explosion
		{ 16, 16 }, // 86 collision sparks
		{ 16, 16 }, // 87 loaded in races, no caller
		{ 32, 32 }, // 88 desert object 66
		{ 10, 12 }, // 89 HUD digits and signs, frames 0-12
		{ 32, 32 }, // 90 pickup idle animation
		{ 24, 24 }, // 91 race end flag
		{ 32, 64 }, // 92 snow object 90
		{ 112, 40 }, // 93 desert object 59
		{ 120, 64 }, // 94 desert object 69
		{ 16, 48 }, // 95 grass object 36
		{ 24, 24 }, // 96 pickup boxes, frames 0-7 (also box)
		{ 8, 8 }, // 97 no caller
		{ 40, 16 }, // 98 soft key labels
		{ 24, 40 }, // 99 grass object 37
		{ 32, 32 }, // 100 desert object 67
		{ 40, 48 }, // 101 snow object 88
		{ 32, 32 }, // 102 shot explosion
		{ 16, 16 }, // 103 shot type 3
		{ 100, 80 }, // 104 snow object 92
		{ 32, 8 }, // 105 pickup panel cursor
		{ 16, 16 }, // 106 shot type 5
		{ 16, 8 }, // 107 pickup panel stack
		{ 32, 32 }, // 108 race type ring icons
		{ 80, 8 }, // 109 start line marker
		{ 160, 40 }, // 110 snow object 89
		{ 120, 48 }, // 111 desert object 72
		{ 9, 12 }, // 112 HUD digits and signs, frames 0-12
		{ 16, 16 }, // 113 menu background tiles
		{ 16, 16 }, // 114 shot type 4
		{ 24, 32 }, // 115 snow object 87
		{ 120, 56 }, // 116 snow object 91
		{ 96, 32 }, // 117 desert object 71
		{ 16, 16 }, // 118 HUD and result icons, frames 0-8 (also box)
		{ 8, 8 }, // 119 no caller
		{ 32, 32 }, // 120 grass object 29
		{ 76, 56 }, // 121 desert object 74
		{ 8, 8 }, // 122 no caller
		{ 52, 32 }, // 123 snow object 93
		{ 16, 16 }, // 124 shop stat icons
		{ 8, 8 }, // 125 no caller
		{ 8, 8 }, // 126 no caller
		{ 16, 16 }, // 127 checkpoint arrow
		{ 16, 16 }, // 128 weapon fire, weapon 4
		{ 16, 16 }, // 129 weapon fire, weapons 2-3
		{ 16, 32 }, // 130 desert object 63
		{ 10, 10 }, // 131 I V X in three colours
		{ 16, 16 }, // 132 loaded in races, no caller
		{ 16, 16 }, // 133 shot type 2
		{ 52, 32 }, // 134 object 100
		{ 80, 48 }, // 135 desert object 76
		{ 24, 24 }, // 136 shot impact
		{ 12, 12 }, // 137 map medal flags
		{ 16, 16 }, // 138 in-race shop background
		{ 24, 24 }, // 139 shop bar tile
		{ 64, 48 }, // 140 grass object 33
		{ 12, 28 }, // 141 desert object 64
		{ 64, 40 }, // 142 desert object 60
		{ 8, 8 }, // 143 pickup spokes
		{ 24, 32 }, // 144 desert object 65
		{ 72, 40 }, // 145 snow object 95
		{ 8, 8 }, // 146 no caller
		{ 48, 48 }, // 147 desert object 61
		{ 48, 48 }, // 148 grass object 31
		{ 16, 64 }, // 149 shadow of grass objects 36/37
		{ 16, 16 }, // 150 object 98
		{ 32, 48 }, // 151 shadow of desert object 59
		{ 24, 24 }, // 152 title strip tile
		{ 24, 16 }, // 153 HUD position sign
		{ 52, 36 }, // 154 object 99
		{ 16, 32 }, // 155 snow object 97
		{ 12, 12 }, // 156 object 34
		{ 10, 10 }, // 157 map markers: start, locked, open
		{ 16, 16 }, // 158 shop warning icon
		{ 32, 64 }, // 159 shadow of snow object 90
		{ 16, 16 }, // 160 shot type 1
		{ 24, 16 }, // 161 HUD target icon
		{ 16, 16 }, // 162 weapon fire, weapons 0-1
		{ 32, 32 }, // 163 grass object 32
		{ 32, 32 }, // 164 desert object 62
		{ 16, 16 }, // 165 menu marker
		{ 32, 32 }, // 166 snow object 94
		{ 8, 8 }, // 167 barrier chain post 101
		{ 10, 10 }, // 168 shop gauge: full, empty
		{ 10, 10 }, // 169 coin, arrow
		{ 12, 12 }, // 170 price icon
		{ 16, 32 }, // 171 shadow of desert objects 63-65
		{ 8, 8 } // 172 scroll arrows: up, down, end (box)
	};

	/** Image type of each entry (Screen keeps it as resourceTypes): 0, a plain PNG, for all. */
	public static final int[] counts = new int[fileNames.length];

	/** Ids of the images that have a mask file (Screen.getMaskPath): none. */
	public static final int[] offsets = new int[0];
}
