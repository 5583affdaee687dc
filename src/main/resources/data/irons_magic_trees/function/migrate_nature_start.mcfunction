# Gives a player set up before the nature school its starter spell.
tag @s add ims_unlock_poison_arrow
