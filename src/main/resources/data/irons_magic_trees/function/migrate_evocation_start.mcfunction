# Gives a player set up before the evocation school its starter spell.
tag @s add ims_unlock_firecracker
