# Gives a player set up before the ice school its starter spell.
tag @s add ims_unlock_icicle
