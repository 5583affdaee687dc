# Gives a player set up before the eldritch school its starter spell.
tag @s add ims_unlock_eldritch_blast
