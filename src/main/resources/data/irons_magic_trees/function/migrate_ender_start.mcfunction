# Gives a player set up before the ender school its starter spell.
tag @s add ims_unlock_magic_missile
