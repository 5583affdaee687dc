# Gives a player set up before the lightning school its starter spell.
tag @s add ims_unlock_electrocute
