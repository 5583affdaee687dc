# Gives a player set up before the blood school its starter spell.
tag @s add ims_unlock_ray_of_siphoning
